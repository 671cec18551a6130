/*
 * When playback completes, marks the sound as stopped, releases its player and counts the
 * completion, all under the SoundManager class lock.
 */
package unnamed;

import android.media.MediaPlayer;

class MusicCompletionListener implements MediaPlayer.OnCompletionListener {

    final SoundState state;

    MusicCompletionListener(SoundState state) {
        this.state = state;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        synchronized(SoundManager.class) {
            // Looping sounds are skipped, and so is a completion from a player that is no longer
            // the one attached to the state.
            if (!this.state.looping && this.state.player == player) {
                this.state.playing = false;
                SoundManager.releasePlayer(this.state);
                SoundManager.completedCount++;
            }

        }
    }
}
