/*
 * Part of the screen-capture stand-in (see ShadowMediaProjectionManager): Robolectric turns on
 * every compatibility change whatever the app targets, while Android asks for a registered
 * projection callback before capture only from apps that target Android 14 (API 34) or later.
 */
package com.galdalor.stubs;

import android.media.projection.MediaProjection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
