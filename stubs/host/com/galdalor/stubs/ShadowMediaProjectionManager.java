/*
 * Stand-in for Android's screen-capture service, which Robolectric lacks: the MediaProjectionManager
 * gives a projection for the user's consent result RESULT_OK, and none for any other result. The
 * projection runs on a stand-in IMediaProjection that takes every call; its virtual displays come
 * from Robolectric's display manager.
 */
package com.galdalor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (type == boolean.class) {
                        return method.getName().equals("canProjectVideo") || method.getName().equals("isValid");
                    } else if (type == int.class) {
                        return method.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
                    }
                    return null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), projection);
    }
}
