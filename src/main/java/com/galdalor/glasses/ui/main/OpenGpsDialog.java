/*
 * Activity that shows a message taken from its starting intent and sends the user to the system
 * location settings. When the user returns, it waits two seconds, checks GPS, and publishes the
 * result to DeviceBlueLiveData. It closes itself only if GPS is on; otherwise it stays open for
 * another try. ISSHOWOPENGPSDIALOG is true from onCreate until onDestroy, so other code can tell
 * whether the dialog is up.
 */
package com.galdalor.glasses.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdalor.glasses.R;
import com.galdalor.screenrecorder.bean.DeviceBlueLiveData;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.util.Utils;

public class OpenGpsDialog extends Activity {
    /**
     * Intent extra key for the text shown in openGpsText.
     */
    public static final String KEY_TITLE_MSG = "title_msg";

    /**
     * Ties the settings request in setLocationService to the matching case in onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
    @BindView(R.id.open_gps_text)
    TextView openGpsText;
    @BindView(R.id.open_gps_confirm_btn)
    Button confirmBtn;
    private Context context;
    /**
     * Created while the activity is constructed, so its delayed task runs on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Static, so it reflects whether any instance is between onCreate and onDestroy.
     */
    public static boolean ISSHOWOPENGPSDIALOG = false;//此弹框是否显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so a touch outside cannot close the dialog while GPS is still
        // off.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enable_gps);
        ISSHOWOPENGPSDIALOG = true;
        ButterKnife.bind(this);
        context = OpenGpsDialog.this;
        Intent intent = getIntent();
        String title_msg = intent.getStringExtra(KEY_TITLE_MSG);
        // The concatenation turns a missing extra into the text "null".
        openGpsText.setText(title_msg + "");
    }

    @OnClick(R.id.open_gps_confirm_btn)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_gps_confirm_btn:
                setLocationService();
                break;
        }
    }

    /**
     * 从定位设置界面返回后，延时检查GPS是否已打开
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_SETTINGS:
                // Logged as soon as the user comes back, before the delayed check.
                SGLog.msg("isLocationEnabled : " + Utils.isLocationEnabled(context));
                // Only requestCode picks this branch; resultCode is not consulted. The check runs
                // 2000 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean gpsIsOpen = Utils.gpsIsOpen(context);
                        SGLog.msg("gpsIsOpen : " + gpsIsOpen);
                        // Published whether GPS is on or off, so observers also learn that it is
                        // still off.
                        DeviceBlueLiveData.getInstance().setPhoneOpenGps(gpsIsOpen);
                        if (gpsIsOpen) {
                            SGLog.msg("Authorized to enable GPS....");
                            // Only an enabled GPS closes the dialog; otherwise the button stays
                            // available.
                            finish();
                        }
                    }
                }, 2000);
                break;
        }
    }

    /**
     * 打开手机定位
     *
     */
    private void setLocationService() {
        // In this task, so that the result comes back when the user returns from the settings.
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting here lets the next onCreate raise the flag again.
        ISSHOWOPENGPSDIALOG = false;
    }
}
