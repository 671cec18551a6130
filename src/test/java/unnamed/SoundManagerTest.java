/*
 * Tests two sound layers against Robolectric's shadow MediaPlayer, whose media info provider sets
 * each clip's duration. SoundManager plays registered names out of a synced MirrorCache and
 * follows a global pause flag tied to the activity. SoundPlayer wraps one file and reports
 * completion and errors both to its listeners and to the world script's OnCompletion and OnError
 * functions. It keeps a static list of live players that stopAll, pauseAll and resumeAll go
 * through. A player built over a missing file has no MediaPlayer, and it answers with an unknown
 * time and a no-player state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** Sounds registered by name and played from the synced cache, as PipActivity installs it. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void playsLoopsPausesWithTheActivityAndStops() throws Exception {
        // These bytes only have to exist as a synced file in the cache, because the shadow player
        // does not decode media.
        MirrorCache kho = MirrorCacheSyncTest.synced(tmp, "nhac.mid", new byte[] {'M', 'T', 'h', 'd'});
        SoundManager.resourceLoader = kho;
        // Every source that the shadow opens reports 3000 ms, which is the value getDuration
        // returns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        int music = SoundManager.register("nhac.mid");
        assertTrue(SoundManager.play(music, null, true));
        assertTrue(SoundManager.isPlaying(music));
        assertTrue(SoundManager.isLooping(music));
        assertEquals(3000, SoundManager.getDuration(music));

        // While the activity is paused, a one-shot sound is only remembered.
        SoundManager.setPaused(true);
        // A second handle on the same name is a separate sound, so the music's state is not
        // affected.
        int effect = SoundManager.register("nhac.mid");
        assertTrue(SoundManager.play(effect, null, false));
        assertFalse(SoundManager.isPlaying(effect));
        SoundManager.setPaused(false);
        // Unpausing brings the looping music back to playing.
        assertTrue(SoundManager.isPlaying(music));

        SoundManager.pause(music);
        assertFalse(SoundManager.isPlaying(music));
        SoundManager.resume(music);
        assertTrue(SoundManager.isPlaying(music));
        SoundManager.stop(music);
        assertFalse(SoundManager.isPlaying(music));
        // Stopping also rewinds the position to 0.
        assertEquals(0, SoundManager.getPosition(music));

        // A sound the cache does not have is reported, not played.
        int missing = SoundManager.register("none.wav");
        assertFalse(SoundManager.play(missing, null, false));
        assertFalse(SoundManager.isPlaying(missing));
    }

    /** A script file as the server hands it to the game (GameCanvas.loader's received files). */
    static void script(String name, String text) {
        // Hands the whole text over as one chunk, so the loader holds a complete file under that
        // name.
        byte[] b = text.getBytes();
        GameCanvas.loader.appendChunk(name, 1, b, b.length, 0);
    }

    @Test public void soundPlayerReportsItsEventsToTheWorldScriptAndAnswersItsGetters() throws Exception {
        script("game_world.etf", "(var ends 0)(var error 0)\n"
                + "(func OnCompletion (player a b) (set ends (+ ends 1)) 0)\n"
                + "(func OnError (player what extra) (set error (+ (* what 10) extra)) 0)\n"
                + "(func Ends () ends)(func Error () error)");
        script("game_panel.etf", "(layer 1)");
        // network is the VM built from game_world.etf, and the player's events call into it.
        ScriptVm world = new GameState().network;
        File song = tmp.newFile("tieng.ogg");
        Files.write(song.toPath(), new byte[] {'O', 'g', 'g', 'S'});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        SoundPlayer player = new SoundPlayer(song.getPath());
        List<String> heard = new ArrayList<>();
        player.addListener((media, event, data) -> heard.add(event + " " + data));
        assertEquals("tieng.ogg", player.getName());
        assertEquals(GameMedia.STATE_UNPREPARED, player.getState());
        player.start();
        assertEquals(GameMedia.STATE_PLAYING, player.getState());
        assertEquals(2000, player.getDuration());
        player.seek(500L);
        // The shadow finishes a seek on the main looper, so the looper is idled before the time is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(500, player.getTime());
        player.pause();
        assertEquals(GameMedia.STATE_PAUSED, player.getState());
        player.start();
        assertTrue(player.isPlaying());

        // Both events are raised by hand. Completion goes through the player's own listener
        // method, and an error with what 1 and extra 5 goes through the shadow. OnError then
        // records 1 * 10 + 5 = 15.
        player.onCompletion(player.player);
        shadowOf(player.player).invokeErrorListener(1, 5);
        assertEquals(1, world.callByName("Ends", new int[0]));
        assertEquals(15, world.callByName("Error", new int[0]));
        // Listeners receive the error's what code as data, while completion carries null.
        assertEquals(List.of(MediaListener.END_OF_MEDIA + " null", MediaListener.ERROR + " 1"), heard);
        player.close();
        // close takes the player out of the static list that the *All methods walk.
        assertFalse(SoundPlayer.players.contains(player));

        // A missing file leaves no player: the getters say so and start fails as a media error.
        SoundPlayer missing = new SoundPlayer(new File(tmp.getRoot(), "none.ogg").getPath());
        assertEquals(GameMedia.STATE_NO_PLAYER, missing.getState());
        assertEquals(GameMedia.TIME_UNKNOWN, missing.getTime());
        assertEquals(GameMedia.TIME_UNKNOWN, missing.getDuration());
        try {
            // With no MediaPlayer, start and reset throw MediaException and start(true) throws
            // IOException, while seek, the getters and close return quietly.
            missing.start();
            fail();
        } catch (MediaException expected) {
        }
        try {
            missing.reset();
            fail();
        } catch (MediaException expected) {
        }
        try {
            missing.start(true);
            fail();
        } catch (IOException expected) {
        }
        missing.seek(500);
        assertEquals(GameMedia.TIME_UNKNOWN, missing.getPosition());
        assertFalse(missing.isPlaying() || missing.isLooping());
        missing.close();
    }

    @Test public void playersLeaveNoFileOpenAndAStoppedOneStartsAgain() throws Exception {
        File song = tmp.newFile("nen.ogg");
        Files.write(song.toPath(), new byte[] {'O', 'g', 'g', 'S'});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        new SoundPlayer(song.getPath());
        // Counts this process's open descriptors after one player exists. Twenty more players must
        // add fewer than ten, so each player must give its file back.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) new SoundPlayer(song.getPath());
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // As on a device, a MediaPlayer refuses pause and start once stopped.
        SoundPlayer music = new SoundPlayer(song.getPath());
        music.start();
        // ASSERT makes the shadow fail on any call that a stopped player may not take. This checks
        // that pauseAll and resumeAll leave a stopped player alone, and that start still works
        // after stopAll.
        shadowOf(music.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        SoundPlayer.stopAll();
        SoundPlayer.pauseAll();
        SoundPlayer.resumeAll();
        music.start();
        assertTrue(music.isPlaying());
        music.close();
    }
}
