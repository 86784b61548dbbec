package com.galdalor.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.TextView;

import com.galdalor.glasses.AppRunner;
import com.galdalor.glasses.R;
import com.galdalor.screenrecorder.ctrl.CtrlCenter;
import com.galdalor.stubs.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The glasses' link over the network, with the glasses stand-in on the other end. */
@RunWith(RobolectricTestRunner.class)
public class GlassesLinkTest {
    private final GlassesStandIn glasses = new GlassesStandIn();

    @After
    public void tearDown() {
        glasses.close();
        AppRunner.reset();
    }

    /** Connects the glasses and answers the screen-capture consent as the user does. */
    static Activity connectAndMirror(GlassesStandIn glasses, int consent) throws Exception {
        Activity home = AppRunner.launch();
        glasses.connect(GlassesStandIn.LINK_PORT);
        AppRunner.waitFor("the STAR reply", () -> glasses.has("STAR reply"));
        answerConsent(home, consent);
        return home;
    }

    /** Waits for the screen-capture consent request and answers it as the user does. */
    static void answerConsent(Activity home, int consent) {
        Intent capture = ((MediaProjectionManager) home.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        AppRunner.waitFor("the consent request", () -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(home).getNextStartedActivityForResult()) != null) {
                if (capture.getComponent().equals(next.intent.getComponent())) {
                    request[0] = next;
                    return true;
                }
            }
            return false;
        });
        shadowOf(home).receiveResult(request[0].intent, consent, new Intent());
        AppRunner.runStartedServices();
    }

    @Test
    public void linkAndMirroring() throws Exception {
        ShadowLog.stream = System.out;
        Activity home = connectAndMirror(glasses, Activity.RESULT_OK);
        AppRunner.waitFor("the SPS/PPS", () -> glasses.has("VDAT #1"));
        assertTrue(CtrlCenter.getInstance().isMirroring());
        AppRunner.waitFor("the connected state", () -> home.getString(R.string.device_connect_text)
                .equals(((TextView) home.findViewById(R.id.main_device_state_txt)).getText().toString()));
        assertEquals("1.0.0.1", ((TextView) home.findViewById(R.id.mian_acb_ver_txt)).getText().toString());
    }
}
