/*
 * Stand-in, not the real thing: the game's native core and Android's native loader. Robolectric
 * has no shadow for NativeActivity, whose onCreate loads the native library through the dex class
 * loader and fails on the JVM. This shadow runs Activity's own onCreate and loads nothing, so
 * StampedeActivity's Java side runs; NativeActivity's other native calls are no-ops here.
 */
package org.solrelio.stampede;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
