/*
 * Keeps a table of sound entries under integer ids and drives one Android MediaPlayer per entry.
 * Callers get an id from register; play then loads the bytes from resourceLoader or the class
 * path, prepares a player and starts it, while stop, pause, resume, seekTo and the queries act on
 * the stored entry. A global pause flag holds back every start and is undone by setPaused(false),
 * which restarts the entries it marked. Entries keep their path, loop flag and duration after
 * their player is released, so resume can rebuild a dropped player. Public methods synchronize on
 * the class, and here the helpers are called from inside them.
 */
package unnamed;

import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public final class SoundManager {

    /** Optional source of sound data, tried before the class path. */
    public static ResourceLoader resourceLoader;

    /** Number of active players from which idle ones get released. */
    static final int MAX_PLAYERS = 12;

    /** Global pause state. */
    private static boolean paused;

    /** Last id handed out by register. */
    private static int nextId;

    /** Sound id -> SoundState. */
    private static final HashMap players = new HashMap();

    public static int completedCount;

    /** Number of players released by releaseIdle. */
    public static int releaseCount;

    /** Number of MediaPlayer instances currently held. */
    static int activeCount;

    private SoundManager() {
    }

    /**
     * Drops the entry's player and lowers activeCount only when a player was held, so the count
     * tracks held players; a failing release is ignored and the field is still cleared.
     */
    static void releasePlayer(SoundState snd) {
        if (snd.player != null) {
            try {
                snd.player.release();
            } catch (Throwable e) {
            }
            snd.player = null;
            activeCount--;
        }
    }

    public static synchronized int register(String path) {
        SoundState snd = new SoundState();
        snd.path = path;
        // Ids start at 1 and rise by one per call; an entry stays in the table until remove.
        int id = ++nextId;
        players.put(new Integer(id), snd);
        return id;
    }

    private static SoundState findEntry(int id) {
        return (SoundState) players.get(new Integer(id));
    }

    /** Pauses all playing sounds, or resumes the ones paused this way. */
    public static synchronized void setPaused(boolean v) {
        // Stored before the loop so that startPlayer, called while resuming, sees the flag already
        // cleared and starts the player instead of marking it paused again.
        paused = v;
        java.util.Iterator it = players.values().iterator();
        while (it.hasNext()) {
            SoundState snd = (SoundState) it.next();
            if (snd.player == null) continue;
            try {
                if (v) {
                    // Only players that are actually running get marked, so sounds already stopped
                    // or paused by id stay silent when the pause is lifted.
                    if (snd.player.isPlaying()) {
                        snd.player.pause();
                        snd.paused = true;
                    }
                } else if (snd.paused) {
                    snd.paused = false;
                    // An entry stopped or paused by id in the meantime has playing false and stays
                    // stopped, though its mark is still cleared.
                    if (snd.playing) {
                        startPlayer(snd);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    private static void startPlayer(SoundState snd) {
        // Under the global pause the start is deferred: marking the entry lets setPaused(false)
        // start it later.
        if (paused) {
            snd.paused = true;
            return;
        }
        try {
            snd.player.start();
        } catch (Throwable e) {
            System.out.println("[am] khong phat duoc " + snd.path + ": " + e);
        }
    }

    public static synchronized boolean isPlaying(int id) {
        SoundState snd = findEntry(id);
        return snd != null && snd.player != null && snd.playing;
    }

    public static synchronized int getDuration(int id) {
        SoundState snd = findEntry(id);
        // duration holds the length in ms that play read from the player, or 0 when it was
        // unknown or negative. It survives release of the player.
        return snd == null ? 0 : snd.duration;
    }

    /**
     * Tries resourceLoader first, treating an exception like a miss, then the class path with a
     * leading slash so the path is resolved from the root; returns null when neither yields data.
     */
    private static byte[] loadBytes(String path) {
        byte[] result = null;
        if (resourceLoader != null) {
            try {
                result = resourceLoader.load(path);
            } catch (Throwable t) {
                result = null;
            }
        }
        if (result == null) {
            try {
                InputStream in = SoundManager.class.getResourceAsStream("/" + path);
                if (in != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[65536];
                    int n;
                    // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                    while ((n = in.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    in.close();
                    result = bos.toByteArray();
                }
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /** Once MAX_PLAYERS are active, releases the players that are not playing. */
    private static void releaseIdle() {
        // Below the cap nothing is examined: with 11 players held, the method returns at once.
        if (activeCount < MAX_PLAYERS) return;
        java.util.Iterator it = players.values().iterator();
        while (it.hasNext()) {
            SoundState snd = (SoundState) it.next();
            // Looping entries are never released here.
            if (snd.player == null || snd.looping) continue;
            // An entry is idle when its playing flag is false. One that claims to play is checked
            // against its player only when neither it nor the manager is paused; a player that has
            // finished or throws counts as idle, while paused ones are kept.
            boolean idle = !snd.playing;
            if (!idle && !snd.paused && !paused) {
                try {
                    if (!snd.player.isPlaying()) {
                        idle = true;
                    }
                } catch (Throwable e) {
                    idle = true;
                }
            }
            // Clearing playing keeps isPlaying false for the dropped player; resume can still
            // reload the entry because played stays set.
            if (idle) {
                releasePlayer(snd);
                snd.playing = false;
                releaseCount++;
            }
        }
    }

    public static synchronized void remove(int id) {
        SoundState snd = findEntry(id);
        if (snd != null) releasePlayer(snd);
        // Removing an unknown id is harmless; the player is released before the mapping goes, so
        // activeCount stays correct.
        players.remove(new Integer(id));
    }

    public static synchronized void stop(int id) {
        SoundState snd = findEntry(id);
        if (snd == null) return;
        // The player is kept and rewound, so a later resume starts from the beginning instead of
        // reloading.
        snd.playing = false;
        if (snd.player != null) {
            try {
                snd.player.pause();
                snd.player.seekTo(0);
            } catch (Throwable e) {
            }
        }
    }

    public static synchronized void pause(int id) {
        SoundState snd = findEntry(id);
        if (snd == null) return;
        // Unlike stop, the position is kept, so resume continues where it left off.
        snd.playing = false;
        if (snd.player != null) {
            try {
                snd.player.pause();
            } catch (Throwable e) {
            }
        }
    }

    public static synchronized void resume(int id) {
        SoundState snd = findEntry(id);
        if (snd == null) return;
        // played is set once play has created a player. An entry whose player was dropped is
        // therefore reloaded from its path with the loop flag play stored. An entry never played
        // does nothing.
        if (snd.player == null && snd.played && snd.path != null && !snd.playing) {
            play(id, snd.path, snd.looping);
            return;
        }
        // A held player is restarted in place; under the global pause startPlayer only marks it
        // for setPaused(false).
        if (snd.player != null) {
            snd.playing = true;
            startPlayer(snd);
        }
    }

    public static synchronized void stopAll() {
        // stop leaves the map's keys unchanged, so iterating the key set while calling it is
        // allowed, and the class lock is reentrant.
        java.util.Iterator it = players.keySet().iterator();
        while (it.hasNext()) {
            int id = ((Integer) it.next()).intValue();
            stop(id);
        }
    }

    public static synchronized boolean isLooping(int id) {
        SoundState snd = findEntry(id);
        return snd != null && snd.looping;
    }

    public static synchronized boolean play(int id, String path, boolean loop) {
        SoundState snd = findEntry(id);
        if (snd == null) return false;
        // Any earlier player of the entry is released first, so an entry never holds more than
        // one.
        releasePlayer(snd);
        // A null or empty path falls back to the path stored by register or by an earlier play.
        if (path == null || path.length() <= 0) path = snd.path;
        // While paused, a non-looping sound is only remembered, not loaded.
        if (paused && !loop) {
            snd.path = path;
            snd.looping = false;
            snd.playing = false;
            return true;
        }
        // When no data is found the call fails and the entry is left without a player.
        byte[] data = loadBytes(path);
        if (data == null) {
            System.out.println("[am] thieu tep " + path);
            return false;
        }
        MediaPlayer np = null;
        try {
            // Runs before the new player is counted, so the cap is checked against the players
            // held before this one.
            releaseIdle();
            np = new MediaPlayer();
            np.setDataSource(new ByteArrayMediaDataSource(data));
            np.setLooping(loop);
            np.prepare();
            np.setOnCompletionListener(new MusicCompletionListener(snd));
            int dur = 0;
            try {
                dur = np.getDuration();
            } catch (Throwable t) {
            }
            // A negative duration is stored as 0.
            if (dur < 0) dur = 0;
            snd.duration = dur;
            snd.player = np;
            snd.played = true;   // set once a player has been created for this entry
            activeCount++;
            snd.looping = loop;   // looping flag reported by isLooping
            snd.playing = true;
            snd.path = path;
            // During the global pause only looping sounds get here, and startPlayer marks them
            // paused so setPaused(false) starts them.
            startPlayer(snd);
            System.out.println("[am] phat " + path + (loop ? " lap" : ""));
            return true;
        } catch (Throwable e) {
            // Release a player that was created but not stored in the entry.
            if (np != null && snd.player != np) {
                try {
                    np.release();
                } catch (Throwable ig) {
                }
            }
            snd.playing = false;
            System.out.println("[am] loi " + path + ": " + e);
            return false;
        }
    }

    public static synchronized void seekTo(int id, int posMs) {
        SoundState snd = findEntry(id);
        // Seeks are ignored for unknown ids or entries without a player, and player errors are
        // swallowed.
        if (snd == null || snd.player == null) return;
        try {
            snd.player.seekTo(posMs);
        } catch (Throwable e) {
        }
    }

    public static synchronized int getPosition(int id) {
        SoundState snd = findEntry(id);
        // Reports 0 when there is no player or the player throws.
        if (snd == null || snd.player == null) return 0;
        try {
            return snd.player.getCurrentPosition();
        } catch (Throwable e) {
            return 0;
        }
    }
}
