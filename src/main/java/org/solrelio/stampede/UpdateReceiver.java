package org.solrelio.stampede;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * PackageInstaller's status broadcast, handed to the updater. Failures are logged so a bad
 * status never crashes the app.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Catches every Throwable, including Errors, so the broadcast never takes the process
            // down.
            Updater.onInstallStatus(intent);
        } catch (Throwable t) {
            Log.w("stampede", "updater: receiver", t);
        }
    }
}
