/*
 * Declares the contract for a named media item that follows Lifecycle. It can be started, paused,
 * stopped, reset and sought, and it reports a state, its current time and its duration. It also
 * takes a volume percentage and keeps MediaListener registrations.
 */
package unnamed;

/**
 * start, stop, pause, reset and seek may throw MediaException; close and clear cannot.
 */
public interface  GameMedia extends Lifecycle {
	
	/**
	 * State codes step by 100 above STATE_NO_PLAYER at 0, so they rise in order from unprepared to
	 * playing.
	 */
	public static final int STATE_UNPREPARED = 100;
	public static final int STATE_PREPARED = 200;
	public static final int STATE_PAUSED = 300;
	public static final int STATE_PLAYING = 400;
	public static final int STATE_NO_PLAYER = 0;
	public static final long TIME_UNKNOWN = -1;
	
	public abstract String getName();
	
	public abstract int getState();
	
	public abstract void start() throws MediaException;
	
	public abstract void close();
	
	public abstract void stop() throws MediaException;
	
	public abstract void pause() throws MediaException;
	
	public abstract void addListener(MediaListener listener);
	
	public abstract void removeListener(MediaListener listener);
	
	public abstract void clear();
	
	public abstract void reset() throws MediaException;
	
	public abstract long getTime();
	
	public abstract long seek(long time) throws MediaException;
	
	public abstract long getDuration();
	
	public abstract void setVolume(int percentage);
}
