/*
 * Stand-in for the phone's runtime as Retrofit sees it (a Robolectric shadow, with retrofit2 among
 * the instrumented packages in robolectric.properties). On a phone Retrofit finds Android and hands
 * the callbacks of its calls to the main looper, where the app's presenters touch the views; on this
 * JVM it would find a plain Java platform and run them on OkHttp's threads. This gives Retrofit
 * its Android platform.
 */
package com.galdalor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws ReflectiveOperationException {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
