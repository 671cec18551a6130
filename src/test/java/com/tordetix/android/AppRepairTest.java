/*
 * Checks the repair path end to end: a start that finds the `xoa-kho` marker wipes the `kho` data
 * folder and downloads again, and asking for a repair later writes the marker back. The next exit
 * then relaunches PipActivity as a fresh task. Files are seeded in the app's files dir before
 * launch. The test waits for a player to exist, then checks that the stale file and the marker are
 * gone and that world.pkg loads. The marker is then set again through SaveFileReset, and the test
 * leaves through thoatApp.
 */
package com.tordetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stubs.AppHost;
import stubs.DisplayStandIn;
import unnamed.GameState;
import unnamed.ResourceHelper;
import unnamed.SaveFileReset;

/** Repair data: the wipe marker relaunches the app on exit, and a start with it wipes and downloads again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class AppRepairTest {
    @Test public void theMarkerRelaunchesOnExitAndTheNextStartWipesAndDownloads() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File marker = new File(files, "xoa-kho");
        File stale = new File(files, "kho/cu.bin");
        // `kho` may not exist yet, and FileOutputStream cannot create a missing parent folder.
        stale.getParentFile().mkdirs();
        new FileOutputStream(stale).close();
        new FileOutputStream(marker).close();
        try (AppHost.Running app = AppHost.launch()) {
            // The long wait covers the wipe and the full download, which both finish before a
            // player exists.
            assertTrue(AppHost.waitFor(90000, () -> GameState.player != null));
            assertFalse(stale.exists());
            assertFalse(marker.exists());
            assertNotNull(ResourceHelper.load("world.pkg"));

            // Clearing the save is what writes the marker again, as the next assertion requires.
            SaveFileReset.clearSaveFile();
            assertTrue(marker.exists());
            // exitGuarded turns System.exit into an exception, so the run survives the exit, and
            // it checks that the process was killed.
            AppStartTest.exitGuarded(PipActivity::thoatApp);
            // The relaunch intent has to be started before the exit; getNextStartedActivity also
            // takes it off the shadow's queue.
            Intent relaunch = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(PipActivity.class.getName(), relaunch.getComponent().getClassName());
            // Only these two flags are masked out, so any other flags on the intent cannot fail
            // the check.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                    relaunch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
