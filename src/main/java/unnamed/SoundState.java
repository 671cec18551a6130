package unnamed;

import android.media.MediaPlayer;

/**
 * Playback state for one sound, changed under the SoundManager class lock.
 */
final class SoundState {

	String path;

	MediaPlayer player;

	boolean released;

	boolean playing;

	boolean paused;

	int position;

	boolean looping;
}
