/*
 * Activity that shows the dialog_ar_error layout. Its one button opens DeviceUpgradeActivity with
 * the UPGRADE_AR extra, and the activity then closes itself.
 */
package com.galdalor.glasses.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.glasses.R;
import com.galdalor.glasses.ui.upgrade.device.DeviceUpgradeActivity;

public class ArErrorHintDialog extends Activity {
    @BindView(R.id.dialog_ok_btn)
    Button dialogOkBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that a touch outside the window never closes it; the button
        // is the only way out.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ar_error);
        // Must come after setContentView so that dialogOkBtn can be found.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.dialog_ok_btn)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_ok_btn:
                Intent intent = new Intent(this, DeviceUpgradeActivity.class);
                intent.putExtra(DeviceUpgradeActivity.UPGRADE_DEV_KEY, DeviceUpgradeActivity.UPGRADE_AR);
                startActivity(intent);
                // Finishing after the start means Back from the upgrade screen does not return
                // here.
                finish();
                break;
        }
    }
}
