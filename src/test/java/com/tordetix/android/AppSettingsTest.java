/*
 * Starts the app on assets whose app.properties is the shipped file plus two extra lines. It then
 * checks that frame times reach the Android log under tag MCG and that nothing tagged `[kho]`
 * reaches standard output. FlaggedPip swaps in that asset source by overriding getAssets. The test
 * captures System.out before launch and restores it in `finally`, so other tests print normally
 * even when this one fails.
 */
package com.tordetix.android;

import static org.junit.Assert.*;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import stubs.AppHost;
import stubs.DisplayStandIn;

/** MCG-DEM-KHUNG=1 logs frame times and MCG-IM-LOG=1 silences System.out, read from app.properties. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class AppSettingsTest {
    /** A device whose app.properties also sets both flags. */
    public static class FlaggedPip extends PipActivity {
        /**
         * Built on the first getAssets call and kept, so every later call returns the same
         * manager.
         */
        AssetManager flagged;

        @Override public AssetManager getAssets() {
            try {
                if (flagged == null) {
                    // The zip is written under a temp name; AssetManager reads an .apk path as a
                    // zip holding `assets/`.
                    File apk = File.createTempFile("flags", ".apk");
                    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
                        z.putNextEntry(new ZipEntry("assets/app.properties"));
                        // The relative path resolves against the test JVM's working directory, so
                        // the shipped properties file must exist there.
                        z.write(Files.readAllBytes(new File("src/main/assets/app.properties").toPath()));
                        // The leading newline keeps the first added key off the shipped file's
                        // last line when that line lacks a trailing newline.
                        z.write("\nMCG-DEM-KHUNG=1\nMCG-IM-LOG=1\n".getBytes());
                    }
                    // The no-argument constructor and addAssetPath are not public SDK API, so both
                    // are reached by reflection.
                    flagged = AssetManager.class.getConstructor().newInstance();
                    AssetManager.class.getMethod("addAssetPath", String.class).invoke(flagged, apk.getPath());
                }
                return flagged;
            } catch (Exception e) {
                // getAssets cannot declare checked exceptions, so every failure is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Test public void theFlagsLogFrameTimesAndSilenceTheLog() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // With autoflush on, each println lands in `seen` at once.
        System.setOut(new PrintStream(seen, true));
        try (AppHost.Running app = AppHost.launch(FlaggedPip.class)) {
            // ShadowLog keeps every Log call made during the run; one `[khung] n=` line shows that
            // frame timing is on.
            assertTrue(AppHost.waitFor(60000, () -> ShadowLog.getLogsForTag("MCG").stream().anyMatch(l -> l.msg.startsWith("[khung] n="))));
            // The captured text is the failure message, so a failing run shows what leaked.
            assertFalse(seen.toString(), seen.toString().contains("[kho]"));
        } finally {
            System.setOut(original);
        }
    }
}
