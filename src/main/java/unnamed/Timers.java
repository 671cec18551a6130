package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cac bo dem thoi gian, truy cap theo id.
 */
public class Timers {
	private int duration;
	private long startTime;
	private byte clock;

	/**
	 * Dem theo thoi gian cua Downloader.
	 */
	public static final byte CLOCK_TICKS = 0;
	/**
	 * Dem theo GameUtil.now().
	 */
	public static final byte CLOCK_REALTIME = 1;

	private Timers(int duration) {
		this.clock = CLOCK_TICKS;
		this.duration = duration;
	}

	// nguon cap id
	private static GameUtil idSource = new GameUtil();
	// cac bo dem theo id
	private static Hashtable timers = new Hashtable();

	/**
	 * Tao bo dem moi va tra ve id cua no. duration > 0 thi dem theo
	 * CLOCK_TICKS, nguoc lai theo CLOCK_REALTIME voi do dai |duration|.
	 */
	public static int create(int duration) {
		// A positive duration counts ticks. Zero or negative counts real time for |duration|.
		Timers t = new Timers(Math.abs(duration));
		if (duration > 0) {
			t.clock = CLOCK_TICKS;
			t.startTime = Downloader.currentTicks();
		} else {
			t.clock = CLOCK_REALTIME;
			t.startTime = GameUtil.now();
		}
		int id = idSource.nextId();
		timers.put(new Integer(id), t);
		return id;
	}

	/**
	 * Tuong tu create nhung dat lai thoi diem bat dau.
	 */
	public static int createAt(int startTime, int duration) {
		int id = create(duration);
		// Overwrites the start and duration set by create. The clock was chosen by duration's
		// sign, and setTimes stores its absolute value, as create does.
		setTimes(id, startTime, duration);
		return id;
	}

	public static void update() {
		Enumeration e = timers.keys();
		// Builds a new table instead of removing entries while enumerating. Timers whose elapsed
		// time has reached their duration are dropped. The elapsed time is taken as an int, as
		// the getters take it, so a start time that createAt or setTimes got as an int counts.
		Hashtable newTimers = new Hashtable();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Timers t = (Timers) timers.get(key);
			if (t.clock == CLOCK_TICKS) {
				if ((int) (Downloader.currentTicks() - t.startTime) < t.duration)
					newTimers.put(key, t);
				continue;
			} else if ((int) (GameUtil.now() - t.startTime) < t.duration)
				newTimers.put(key, t);
		}
		timers = newTimers;
	}

	/**
	 * Tra ve thoi gian da troi qua tu luc bat dau.
	 */
	public static int getElapsed(int id) {
		Timers t = (Timers) timers.get(new Integer(id));
		if (t != null) {
			if (t.clock == CLOCK_TICKS) {
				return (int) (Downloader.currentTicks() - t.startTime);
			}
			return (int) (GameUtil.now() - t.startTime);
		}
		// An unknown id gives -1.
		return -1;
	}

	public static int getPercent(int id) {
		Timers t = (Timers) timers.get(new Integer(id));
		if (t != null) {
			if (t.clock == CLOCK_TICKS) {
				// The elapsed time becomes an int before the multiply. For example, 500 of 2000
				// gives 25. A duration of 0 throws ArithmeticException.
				return (int) (Downloader.currentTicks() - t.startTime) * 100 / t.duration;
			} else {
				return (int) (GameUtil.now() - t.startTime) * 100 / t.duration;
			}
		}
		return -1;
	}

	/**
	 * Thoi gian con lai, co the am.
	 */
	public static int getRemaining(int id) {
		Timers t = (Timers) timers.get(new Integer(id));
		if (t != null) {
			if (t.clock == CLOCK_TICKS) {
				return t.duration - (int) (Downloader.currentTicks() - t.startTime);
			} else {
				return t.duration - (int) (GameUtil.now() - t.startTime);
			}
		}
		return -1;
	}

	/**
	 * Thoi gian con lai chia cho 1000.
	 */
	public static int getRemainingSeconds(int id) {
		Timers t = (Timers) timers.get(new Integer(id));
		if (t != null) {
			if (t.clock == CLOCK_TICKS) {
				// Integer division rounds toward zero. For example, 2500 left gives 2 and -1500
				// gives -1.
				return ((t.duration - (int) (Downloader.currentTicks() - t.startTime)) / 1000);
			} else {
				return ((t.duration - (int) (GameUtil.now() - t.startTime)) / 1000);
			}
		}
		return -1;
	}

	public static void clearAll() {
		timers.clear();
	}

	public static void cancel(int id) {
		timers.remove(new Integer(id));
	}

	/**
	 * startTime is the new start time and |duration| the new duration. An unknown id is ignored.
	 */
	public static void setTimes(int id, int startTime, int duration) {
		Timers t = (Timers) timers.get(new Integer(id));
		if (t != null) {
			t.startTime = startTime;
			t.duration = Math.abs(duration);
		}
	}

}
