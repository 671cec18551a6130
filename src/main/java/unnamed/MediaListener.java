package unnamed;

/**
 * Listener for media events. The event argument is one of the string constants below, and the
 * constants must keep distinct values because events are identified by string.
 */
public interface MediaListener {
	/**
	 * Notification that media has started playing.
	 */
	public static final String STARTED		  = "started";

	/**
	 * Notification that media has stopped playing or reached the end of
	 * playback.
	 */
	public static final String STOPPED		  = "stopped";

	/**
	 * Notification that the end of media has been reached.
	 */
	public static final String END_OF_MEDIA	  = "endOfMedia";

	/**
	 * Notification that the duration of media has been updated.
	 */
	public static final String DURATION_UPDATED = "durationUpdated";

	/**
	 * Notification that the device has become unavailable.
	 */
	public static final String DEVICE_UNAVAILABLE = "deviceUnavailable";

	/**
	 * Notification that the device has become available.
	 */
	public static final String DEVICE_AVAILABLE = "deviceAvailable";

	/**
	 * Notification that the playback volume has changed.
	 */
	public static final String VOLUME_CHANGED = "volumeChanged";

	/**
	 * Notification that an error occurred that stopped playback.
	 */
	public static final String ERROR = "error";

	/**
	 * Notification that the media named has been closed.
	 */
	public static final String CLOSED = "closed";

	/**
	 * Called when a media event has occurred.
	 * @param data Event specific data.
	 */
	public void onEvent(GameMedia player, String event, Object data);
}
