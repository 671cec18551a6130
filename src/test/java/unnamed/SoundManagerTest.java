package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.MirrorServer;

/** Sounds registered by name and played from the synced cache, as PipActivity installs it. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void playsLoopsPausesWithTheActivityAndStops() throws Exception {
        File root = tmp.newFolder("mirror");
        new File(root, "resources").mkdirs();
        Files.write(new File(root, "resources/nhac.mid").toPath(), new byte[] {'M', 'T', 'h', 'd'});
        HttpServer mirror = MirrorServer.start(root, 0);
        MirrorCache kho = new MirrorCache(tmp.newFolder("kho"), "http://127.0.0.1:" + mirror.getAddress().getPort() + "/");
        try {
            kho.sync2(null);
        } finally {
            mirror.stop(0);
        }
        SoundManager.resourceLoader = kho;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        int music = SoundManager.register("nhac.mid");
        assertTrue(SoundManager.play(music, null, true));
        assertTrue(SoundManager.isPlaying(music));
        assertTrue(SoundManager.isLooping(music));
        assertEquals(3000, SoundManager.getDuration(music));

        // While the activity is paused, a one-shot sound is only remembered.
        SoundManager.setPaused(true);
        int effect = SoundManager.register("nhac.mid");
        assertTrue(SoundManager.play(effect, null, false));
        assertFalse(SoundManager.isPlaying(effect));
        SoundManager.setPaused(false);
        assertTrue(SoundManager.isPlaying(music));

        SoundManager.pause(music);
        assertFalse(SoundManager.isPlaying(music));
        SoundManager.resume(music);
        assertTrue(SoundManager.isPlaying(music));
        SoundManager.stop(music);
        assertFalse(SoundManager.isPlaying(music));
        assertEquals(0, SoundManager.getPosition(music));

        // A sound the cache does not have is reported, not played.
        int missing = SoundManager.register("none.wav");
        assertFalse(SoundManager.play(missing, null, false));
        assertFalse(SoundManager.isPlaying(missing));
    }
}
