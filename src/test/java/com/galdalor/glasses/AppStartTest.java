/*
 * Launches the app from its launcher intent and checks that the first screen is the home screen,
 * showing version V1.0.0 and the disconnected device state. AppRunner.reset after each test clears
 * the launched screens.
 */
package com.galdalor.glasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.galdalor.glasses.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void launcherIntentEndsOnHomeScreen() {
        Activity home = AppRunner.launch();
        // The launch must end on the home screen; no hint or dialog may be in front.
        assertTrue(home instanceof MainActivity);
        TextView version = home.findViewById(R.id.main_app_ver_txt);
        assertEquals("V1.0.0", version.getText().toString());
        TextView state = home.findViewById(R.id.main_device_state_txt);
        assertEquals(home.getString(R.string.device_disconnect_text), state.getText().toString());
    }
}
