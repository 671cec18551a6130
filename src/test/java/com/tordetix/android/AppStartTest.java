package com.tordetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.SurfaceView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import stubs.AppHost;
import stubs.DisplayStandIn;
import unnamed.Context2;
import unnamed.ResourceHelper;
import unnamed.SoundManager;
import unnamed.WebHost;

/** The app from its launcher: start, pause and resume, recreate, Back and leaving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class AppStartTest {
    /** Turns System.exit into an exception, so thoatApp's exit can be seen without ending the run. */
    static final class NoExit extends SecurityManager {
        /**
         * Every other permission is allowed, so installing this manager blocks nothing but exit.
         */
        @Override public void checkPermission(Permission perm) { }
        /**
         * The status is put in the message so that exitGuarded can require 0.
         */
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    static void exitGuarded(Runnable leave) {
        System.setSecurityManager(new NoExit());
        try {
            // The exit surfaces from the main thread as an exception. The check matches on text,
            // so it passes whether the exception is the SecurityException itself or one carrying
            // its text.
            AppHost.onMain(() -> { leave.run(); return null; });
            // Reached only if `leave` returned without trying to exit.
            fail("the app did not exit");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected), String.valueOf(expected).contains("exit 0"));
        } finally {
            // Removed in every case, so later code and tests can exit without being checked.
            System.setSecurityManager(null);
        }
        // The app is expected to kill its own process as well; ShadowProcess records the pid it
        // was given.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    static boolean running(int frames) {
        // Needs both a visible world and strictly more than `frames` frames drawn; running(0)
        // means at least one frame.
        return Context2.isWorldVisible(true) && DisplayStandIn.frames > frames;
    }

    static boolean back(PipActivity activity) {
        // Keys go to the first SurfaceView under mainView, which is where the game listens.
        SurfaceView view = AppHost.find(activity.mainView, SurfaceView.class, new ArrayList<>()).get(0);
        // Reset first so that a dialog left from an earlier step is not counted.
        ShadowAlertDialog.reset();
        // A full down and up pair, as a real key press sends.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    @Test public void startsIntoTheGameAndFollowsTheActivityLifecycle() throws Exception {
        try (AppHost.Running app = AppHost.launch()) {
            // firstScreen is captured by the host as the first screen's text.
            assertTrue(AppHost.waitFor(10000, () -> app.firstScreen != null));
            assertTrue(app.firstScreen, app.firstScreen.contains("Đang kiểm tra dữ liệu game"));
            // Ninety seconds covers the data check and any download before the world shows.
            assertTrue(AppHost.waitFor(90000, () -> running(0)));
            int shown = DisplayStandIn.frames;
            // Three more frames prove that drawing goes on and was not a single frame.
            assertTrue(AppHost.waitFor(10000, () -> running(shown + 3)));
            assertNotNull(ResourceHelper.load("game_init.etf"));
            Bitmap frame = DisplayStandIn.lastFrame;
            assertEquals(1520, frame.getWidth());
            assertEquals(720, frame.getHeight());
            Set<Integer> colours = new HashSet<>();
            // Every fourth pixel in both directions gives 380 × 180 = 68,400 samples.
            for (int y = 0; y < 720; y += 4) for (int x = 0; x < 1520; x += 4) colours.add(frame.getPixel(x, y));
            // The map's tiles (stubs/mirror/resources/tiles.png: green 3CAA3C, grey, blue), through its RGB_565 buffer.
            assertTrue(colours.toString(), colours.size() > 1 && colours.stream().anyMatch(c ->
                    Math.abs(Color.red(c) - 0x3C) < 8 && Math.abs(Color.green(c) - 0xAA) < 8 && Math.abs(Color.blue(c) - 0x3C) < 8));

            // Pause stops drawing and sound; resume brings both back.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // The first sound is started looping (`true`) before the pause, so resume has
            // something to bring back.
            int music = AppHost.onMain(() -> SoundManager.register("nhac.mid"));
            assertTrue(AppHost.onMain(() -> SoundManager.play(music, null, true)));
            // pause must clear the static isActive flag.
            AppHost.onMain(() -> app.controller.pause());
            assertFalse(PipActivity.isActive);
            // While paused, a sound the game plays is only remembered.
            int effect = AppHost.onMain(() -> SoundManager.register("nhac.mid"));
            // play still reports success, but the sound must not be playing.
            assertTrue(AppHost.onMain(() -> SoundManager.play(effect, null, false)));
            assertFalse(AppHost.onMain(() -> SoundManager.isPlaying(effect)));
            // The first sleep lets any frame already under way finish, so the count that follows
            // is stable.
            Thread.sleep(500);
            int paused = DisplayStandIn.frames;
            Thread.sleep(1500);
            // No new frame in 1.5 s means drawing really stopped.
            assertEquals(paused, DisplayStandIn.frames);
            AppHost.onMain(() -> app.controller.resume());
            // More than five new frames after resume show drawing restarted.
            assertTrue(AppHost.waitFor(10000, () -> DisplayStandIn.frames > paused + 5));
            // The looping sound started before the pause is playing again.
            assertTrue(AppHost.onMain(() -> SoundManager.isPlaying(music)));

            // Recreate: the same game on the new activity, and a form shown after it works.
            WebHost game = WebHost.wHost;
            // recreate() gives back the controller; get() is the new activity.
            PipActivity second = AppHost.onMain(() -> app.controller.recreate().get());
            assertNotSame(app.activity, second);
            // The static WebHost outlives the old activity and must now point at the new one.
            assertSame(game, WebHost.wHost);
            assertSame(second, game.getActivity());
            int recreated = DisplayStandIn.frames;
            assertTrue(AppHost.waitFor(10000, () -> DisplayStandIn.frames > recreated + 5));
            // The debug extras ask for a form; mcg_thu_form true selects the form rather than the
            // overlay.
            Intent hook = new Intent().putExtra("mcg_thu_ung_ho", "http://127.0.0.1:8731/manifest.tsv").putExtra("mcg_thu_form", true);
            AppHost.onMain(() -> app.controller.newIntent(hook));
            // A second child of mainView is the form laid over the game view.
            assertTrue(AppHost.waitFor(10000, () -> second.mainView.getChildCount() > 1));
            AppHost.onMain(() -> { second.sendBackKeyDown(); return null; });
            assertTrue(AppHost.waitFor(10000, () -> second.mainView.getChildCount() == 1));

            // Back asks before leaving on a main screen only; confirming leaves.
            AppHost.onMain(() -> { Context2.show("ui_message"); return null; });
            assertFalse(AppHost.onMain(() -> back(second)));
            AppHost.onMain(() -> { Context2.find("ui_message").hidden = true; return null; });
            // Hiding is applied on a later frame, so the check polls until a main screen is
            // reported.
            assertTrue(AppHost.waitFor(10000, () -> Context2.isMainScreen(true)));
            assertTrue(AppHost.onMain(() -> back(second)));
            // The dialog Back just opened; its message and confirm label are checked before
            // confirming.
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Xác nhận thoát game?", shadowOf(ask).getMessage().toString());
            assertEquals("Xác nhận", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // The button's click arrives through a handler message; its listener is called here.
            exitGuarded(() -> new ExitClickListener().onClick(ask, AlertDialog.BUTTON_POSITIVE));
            // Confirming finishes the activity before the exit.
            assertTrue(second.isFinishing());
        }
    }
}
