package org.solrelio.stampede;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The stock NativeActivity plus two OS-boundary jobs: an update check on resume, and a
 * tilt sensor the native core can read through {@link #readTilt()}.
 */
public class StampedeActivity extends NativeActivity {
    private TiltInput tilt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up updates and tilt input before NativeActivity starts the native code.
        Updater.attach(this);
        tilt = new TiltInput(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tilt.resume();
        Updater.onResume();
    }

    @Override
    protected void onPause() {
        // Unregister the sensor before the activity pauses so no samples arrive while it is in the
        // background.
        tilt.pause();
        super.onPause();
    }

    public void setTiltEnabled(final boolean enabled) {
        // The change is posted to the UI thread; TiltInput's own locking covers reads from other
        // threads.
        runOnUiThread(() -> tilt.enable(enabled));
    }

    public float[] readTilt() {
        return tilt.read();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the newest intent, since a relaunch reuses this instance.
        setIntent(intent);
    }
}
