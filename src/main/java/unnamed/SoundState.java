/*
 * Holds one sound's path, player and playback flags; MusicCompletionListener reads looping and
 * player and clears playing.
 */
package unnamed;

import android.media.MediaPlayer;

final class SoundState {

	String path;

	MediaPlayer player;

	boolean looping;

	boolean playing;

	boolean paused;

	int duration;

	boolean played;
}
