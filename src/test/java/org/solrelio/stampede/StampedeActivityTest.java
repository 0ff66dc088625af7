/*
 * Launches StampedeActivity from the launcher intent and checks two things. Creating the activity
 * must delete a stale partial download from the update cache. A later intent must also replace the
 * activity's current intent.
 */
package org.solrelio.stampede;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StampedeActivityTest {
    @Test
    public void launcherIntentStartsTheActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File left = new File(app.getCacheDir(), "updates/old.apk.part");
        // An empty leftover .part file under cache/updates that create must remove.
        assertTrue(left.getParentFile().mkdirs() && left.createNewFile());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        ActivityController<StampedeActivity> c = Robolectric.buildActivity(StampedeActivity.class, launch);
        c.create();
        assertFalse(left.exists());
        c.start().resume().pause();
        Intent again = new Intent(launch).putExtra("room", "r1");
        // Unless newIntent updates getIntent, the room extra would be lost.
        c.newIntent(again);
        assertEquals("r1", c.get().getIntent().getStringExtra("room"));
    }
}
