package com.galdalor.glasses.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Sets the subclass's layout, binds its views and hands over to initView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Order matters here. The views exist only after setContentView, and ButterKnife must bind
     * them before initView reads the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initView();
    }

    public abstract int getLayoutId();

    public abstract void initView();
}
