/*
 * Tracks whether a WiFi display is mirroring this device and publishes the result to the shared
 * MirrorStateLiveData. A system display listener and a one-off scan of current displays both pass
 * each display to checkDisplayType. That method logs HDMI displays and maps WiFi display states to
 * a connect or disconnect state. The singleton keeps the id of the connected WiFi display, so a
 * later removal of that id can be reported as a disconnect. setMirrorState only pushes a value
 * when it differs from the one already held.
 */
package com.galdalor.screenrecorder.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ctrl.SGLog;

/**
 * Provide the function related to Display device, such as: find HDMI device, find WiFi Display device
 */
public class DisplayUtils {
    private String TAG = DisplayUtils.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call, so every listener shares its
     * connectWifiDisplayId.
     */
    private static DisplayUtils instance;

    private int connectWifiDisplayId = -1;   // this WIFI displayId, which is connected miracast

    public static DisplayUtils getInstance() {
        if (instance == null) {
            instance = new DisplayUtils();
        }
        return instance;
    }

    /**
     * Every call registers a separate listener, and passing a null Handler makes callbacks run on
     * the calling thread's Looper.
     */
    public void registerDisplayListener(Context context) {
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayManager.registerDisplayListener(new DisplayListener(context, mDisplayManager), null);
    }

    class DisplayListener implements DisplayManager.DisplayListener {
        private Context context;
        private DisplayManager displayManager;

        public DisplayListener(Context context, DisplayManager displayManager) {
            this.displayManager = displayManager;
            this.context = context;
        }

        @Override
        public void onDisplayAdded(int displayId) {
            SGLog.msg(TAG + " onDisplayAdded, displayId:" + displayId);
            // getDisplay returns null when the id no longer names a valid display, for example if
            // the display was removed before this callback ran.
            Display display = displayManager.getDisplay(displayId);
            if (display != null){
                checkDisplayType(display);
            } else {
                SGLog.msg(TAG + " onDisplayAdded display is null....");
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            SGLog.msg(TAG + " onDisplayRemoved, displayId:" + displayId);
            // Only removal of the remembered WiFi display changes the mirror state; removing an
            // HDMI display or any other display is just logged.
            if (displayId == connectWifiDisplayId){
                SGLog.msg(TAG + " wifiDisplay Disconnected.....");
                connectWifiDisplayId = -1;
                setMirrorState(MirrorStateLiveData.DEVICE_DISCONNCET);
            }
        }

        /**
         * State changes of a display that was already added are only logged, so a WiFi display
         * that turns off after being added is not reported here.
         */
        @Override
        public void onDisplayChanged(int displayId) {
            SGLog.msg(TAG + " onDisplayChanged, displayId:" + displayId);
        }
    };

    private void checkDisplayType(Display display){
        int displayId = display.getDisplayId();
        int displayType = Utils.getDisplayType(display);
        SGLog.msg(TAG + " ---checkDisplayType-------displayType---"+ displayType );
        if (displayType == 2){            // Display.TYPE_HDMI (hidden API)
            int deviceHDMIState = display.getState();
            SGLog.msg(TAG + " HDMI display Connected...display.getState==" + deviceHDMIState);
        } else if (displayType == 3){     // Display.TYPE_WIFI (hidden API)
            int wifiDisplayState = display.getState();
            SGLog.msg(TAG + " wifiDisplay display Connected...display.getState==" + wifiDisplayState);
            // STATE_UNKNOWN counts as connected too, while other states such as doze leave both
            // the mirror state and the remembered id untouched.
            if (wifiDisplayState == Display.STATE_UNKNOWN || wifiDisplayState == Display.STATE_ON){
                SGLog.msg(TAG + " wifiDisplay Connected.....");
                setMirrorState(MirrorStateLiveData.DEVICE_WIFI_CONNECT_MIRROR);
                connectWifiDisplayId = displayId;
            } else if (wifiDisplayState == Display.STATE_OFF){
                SGLog.msg(TAG + " wifiDisplay Disconnected.....");
                setMirrorState(MirrorStateLiveData.DEVICE_DISCONNCET);
                connectWifiDisplayId = -1;
            }
        }
    }

    /**
     * Skips duplicates: if the LiveData already holds DEVICE_WIFI_CONNECT_MIRROR and a second WiFi
     * display reports STATE_ON, nothing is sent; when no value has been set yet, the state is
     * always sent.
     */
    private void setMirrorState(int currentState){
        if (MirrorStateLiveData.getInstance().getValue() != null){
            if (MirrorStateLiveData.getInstance().getValue() != currentState) {
                SGLog.msg(TAG +" MirrorStateLiveData value: " + currentState);
                MirrorStateLiveData.getInstance().sendState(currentState);
            }
        } else {
            SGLog.msg(TAG + " MirrorStateLiveData value: " + currentState);
            MirrorStateLiveData.getInstance().sendState(currentState);
        }
    }

    /**
     * Checks displays that are already present, which the listener never reports because it only
     * sees later additions and removals.
     */
    public void getConnectedDisplay(Context context) {     // can get connected hdmi display, can't get un-connected wifi display info
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();
        for (Display display : displays) {
            if (display == null){
                SGLog.msg(TAG + " getConnectedDisplayType display is null....");
                continue;
            }
            checkDisplayType(display);
        }
    }
}
