/*
 * Keeps a scene of drawable Node items for the game screen, each stored both in a map by id and in
 * a list sorted by priority that sets the draw order. Callers add items through the add methods
 * and change them by the id those methods return. update() advances a frame counter, re-sorts the
 * list when it has changed and, in mode 3, runs the icon timers, the two banner queues and the
 * position label. paint() draws the sorted items, the banners and the label for the given priority
 * range, then the main and sub text panels. pickObjectAt() maps a screen touch to a label region
 * or a unit, and sendCommand() reports events to the "game_panel" script VM that initPanel()
 * loads.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Also serves as a Registry, whose get, put and remove go to a private attribute table.
 */
public class SceneRenderer implements Registry {
	private static final int MODE_NONE = 0;
	private static final int MODE_ACTIVE = 1;
	public static final byte ITEM_ICON = 0;
	public static final byte ITEM_SCALED_ICON = 1;
	public static final byte ITEM_TILE = 2;
	public static final byte ITEM_FILL_RECT = 3;
	public static final byte ITEM_LINE = 4;
	public static final byte ITEM_RECT = 5;
	public static final byte FRAME_0 = 0;
	public static final byte FRAME_1 = 1;
	public static final byte FRAME_2 = 2;
	public static final byte FRAME_3 = 3;
	public static final byte FRAME_4 = 4;
	public static final byte FRAME_5 = 5;
	public static final byte FRAME_6 = 6;
	public static final byte FRAME_7 = 7;
	public static final byte FRAME_8 = 8;
	public static final byte FRAME_9 = 9;
	public static final byte FRAME_10 = 10;
	public static final byte FRAME_11 = 11;
	public static final byte FRAME_12 = 12;
	public static final byte FRAME_13 = 13;
	public static final byte FRAME_14 = 14;
	public static final byte FRAME_15 = 15;
	public static final byte FRAME_16 = 16;
	public static final byte FRAME_17 = 17;
	/**
	 * Lowest distance, in pixels, that the status label keeps from the bottom of the view.
	 */
	private static final int SCROLL_MARGIN = 15;
	/**
	 * Lowest distance, in pixels, that the status label keeps from the right edge of the view.
	 */
	private static final int TEXT_MARGIN = 31;
	public static final byte FRAME_18 = 18;
	public static final byte FRAME_19 = 19;
	public static final byte FRAME_20 = 20;
	public static final byte ALIGN_DEFAULT = 7;
	public static final byte ALIGN_LEFT = 4;
	public static final byte ALIGN_CENTER = 2;
	public static final byte ALIGN_RIGHT = 20;
	public static final byte ALIGN_TOP = 0;
	public static final byte ALIGN_BOTTOM = 1;
	public static final byte ALIGN_MIDDLE = 0;
	public static final byte ALIGN_FILL = 1;
	public static final byte ALIGN_NONE = 0;
	public static final byte ALIGN_FAR = 1;
	public static final byte ALIGN_NEAR = 2;
	private static final int PERCENT_SCALE = 10000;
	/**
	 * Used twice: kind 10 nodes advance their phase once more than this many updates have passed,
	 * and drawStripes starts its background this many pixels left of the node.
	 */
	private static final int SHIFT_WINDOW = 7;
	private static final int NO_INDEX = -1;
	/**
	 * Inset, per side, of each of the top one-pixel rows in drawStripes: row 0 is narrowed 6
	 * pixels on each side, tapering to 1 by row 6.
	 */
	private static final int[] stripeInsets = new int[] { 6, 4, 3, 2, 2, 1, 1 };
	/**
	 * Inset of the bottom rows in drawStripes; with a single 0 there is one full-width bottom row.
	 */
	private static final int[] stripeTail = new int[] { 0 };
	/**
	 * Static, so every renderer draws history keys from one sequence; each id is ORed with a color
	 * shifted into the high 32 bits.
	 */
	private static GameUtil sharedIdGen = new GameUtil();
	/**
	 * Largest distance gap from the nearest candidate at which pickObjectAt still treats another
	 * unit as tied with it; reloaded from a global int on each pick.
	 */
	public static int spriteSelectThreshold = 20;
	/**
	 * Scratch storage for pickObjectAt, shared by all calls and cleared at the start of each pick:
	 * the candidates in ascending distance and each candidate's distance.
	 */
	private static final Vector sortBuffer = new Vector();
	private static final Hashtable sortIndex = new Hashtable();
	/**
	 * Script VM that sendCommand calls; null until initPanel has run.
	 */
	private ScriptVm panel;
	/**
	 * 1 makes each update send command 15010; 3 turns on timers, banners and full painting; any
	 * other value does neither.
	 */
	public byte mode;
	/**
	 * Kind 15 node taken from incomingQueue and currently shown, or null; its startTime counts
	 * updates since it appeared.
	 */
	private Node topItem;
	/**
	 * Kind 16 node taken from outgoingQueue and currently shown, or null.
	 */
	private Node bottomItem;
	/**
	 * Main text panel: the node last made by addSprite or picked by appendTextToMain; drawOverlays
	 * draws it even when the item list is cleared.
	 */
	public Node mainItem;
	/**
	 * Sub text panel: the node last made by addPanel or picked by appendTextToSub.
	 */
	public Node subItem;
	/**
	 * Incremented once per update; startTime and endTime stamps of animated nodes are compared
	 * against it.
	 */
	private int frameCounter;
	private int subPanelId;
	private int mainPanelId;
	/**
	 * Top of the sub panel when addPanel made it; getTotalHeight adds the panel height to it.
	 */
	private int panelBaseY;
	private Hashtable attributes = new Hashtable();
	private GameUtil idGen = new GameUtil();
	private GameUtil keyGen = new GameUtil();
	private Hashtable groups = new Hashtable();
	/**
	 * Grows by one per addTileSheet and the slot number is the sheet id; releaseTileSheet only
	 * nulls a slot, so later ids stay valid.
	 */
	private TileSet[] tileSheets;
	/**
	 * itemsById and itemsList hold the same nodes, the map for lookup by id and the list in draw
	 * order.
	 */
	private Hashtable itemsById;
	private Vector itemsList;
	/**
	 * Both banner queues are locked on every access, since items can be queued from another thread
	 * than the one that updates.
	 */
	private Vector incomingQueue;
	private Vector outgoingQueue;
	/**
	 * Maps a caller key to the Timers id created for it.
	 */
	private Hashtable intCache;
	/**
	 * TextBlock touch regions checked by pickObjectAt, newest last.
	 */
	private Vector messageList;
	/**
	 * Set whenever items are added or removed so the next update re-sorts before drawing.
	 */
	private boolean dirty;
	/**
	 * Kind 17 node drawing the map and tile position; kept out of itemsList and drawn by paint.
	 */
	private Node statusItem;
	/**
	 * Pixels per update that the incoming banner slides right once it has been shown for 30
	 * updates.
	 */
	private int spacing;

	public SceneRenderer() {
		tileSheets = new TileSet[0];
		itemsById = new Hashtable();
		itemsList = new Vector();
		incomingQueue = new Vector();
		outgoingQueue = new Vector();
		intCache = new Hashtable();
		messageList = new Vector();
		// Starts dirty so the first update sorts the list.
		dirty = true;
		statusItem = new Node(idGen.nextId(), (byte) 17);
		spacing = 6;
	}

	// Shell sort of the items by priority, using the gap table of MapRenderer.
	private void sortByDepth() {
		// Nodes are copied to an array, sorted there and written back, because Vector has no
		// in-place swap.
		int count = itemsList.size();
		Node[] items = new Node[count];
		itemsList.copyInto(items);

		int i;
		// Finds the first gap slot from 7 up to 17 whose gap exceeds a ninth of the count; the
		// descending passes start from that slot and end at slot 0.
		for (i = 7; i < 17 && MapRenderer.shellGaps[i] <= count / 9; ++i) {
		}

		while (i >= 0) {
			for (int inc = MapRenderer.shellGaps[i], j = inc; j < count; ++j) {
				Node key = items[j];
				int k;
				// Strict greater-than stops on equal priority, but gap passes can still move equal
				// nodes past each other, so nodes of equal priority have no guaranteed order.
				for (k = j - inc; k >= 0 && items[k].priority > key.priority; k -= inc) {
					items[k + inc] = items[k];
				}

				items[k + inc] = key;
			}

			--i;
		}

		// Lower priorities come first in the list and are drawn first, so higher ones paint over
		// them.
		itemsList.removeAllElements();

		for (int idx = 0; idx < count; ++idx) {
			itemsList.addElement(items[idx]);
		}

	}

	/**
	 * Runs the cover state machine of kind 11 icons, whose data holds {timer key, state, cover
	 * height, cover frame}. State 0 waits for a timer for the key; state 1 sets the cover height
	 * from the remaining percent; state 2 counts updates for the flash drawn by drawNode and then
	 * returns to 0.
	 */
	private void updateTimers() {
		int count = itemsList.size();

		for (int i = 0; i < count; ++i) {
			Node item = (Node) itemsList.elementAt(i);
			if (item.kind == 11) {
				int[] data = (int[]) item.data;
				switch (data[1]) {
				case 0:
					// findCacheIndex gives the Timers id, so -1 means no timer was recorded for
					// this key and the node stays in state 0.
					int cacheIdx = findCacheIndex(data[0]);
					if (cacheIdx != -1) {
						int percent = Timers.getPercent(cacheIdx);
						// A negative percent means the timer has finished; its entry is dropped
						// and the command 15030 sent, and the node stays in state 0.
						if (percent >= 0) {
							data[1] = 1;
						} else {
							removeCached(data[0]);
						}
					}
					break;
				case 1:
					cacheIdx = findCacheIndex(data[0]);
					if (cacheIdx != -1) {
						int percent = Timers.getPercent(cacheIdx);
						if (percent >= 0) {
							// Cover height shrinks as the timer runs: bottom 40 at 25 percent
							// gives 40 * 75 / 100 = 30 pixels.
							data[2] = item.bottom * (100 - percent) / 100;
						} else {
							// startTime is reset so the flash in state 2 starts from its first
							// phase.
							item.startTime = 0;
							data[1] = 2;
							removeCached(data[0]);
						}
					} else {
						item.startTime = 0;
						data[1] = 2;
					}
					break;
				case 2:
					int counter = item.startTime;
					// The check comes before the increment, so the flash sees counts 0 to 7 and
					// the node is back in state 0 with startTime 8.
					if (counter > 6) {
						data[1] = 0;
					}

					++counter;
					item.startTime = counter;
				}
			}
		}

	}

	private void refreshPositionLabel() {
		this.statusItem.data = this.buildPositionText();
	}

	/**
	 * Shows one banner per queue at a time. An idle slot takes the head of its queue and is placed
	 * flush with the right edge of the view; the incoming banner then waits 30 updates and slides
	 * off to the right, while the outgoing one is dropped after 30 updates.
	 */
	private void updateSpawnQueues() {
		if (this.topItem == null) {
			synchronized (this.incomingQueue) {
				if (this.incomingQueue.size() > 0) {
					this.topItem = (Node) this.incomingQueue.elementAt(0);
					this.incomingQueue.removeElementAt(0);
				}
			}

			if (this.topItem != null) {
				// Width is the icon frame's getFrameHeight value plus the text width; with a view
				// of 240 and a width of 100 the banner starts at left 140.
				int width = this.tileSheets[this.topItem.width].getFrameHeight(this.topItem.height)
						+ Downloader.defaultFont.stringWidth((String) this.topItem.data);
				this.topItem.left = (short) (GameCanvas.viewWidth - width);
				this.topItem.right = (short) width;
				this.topItem.bottom = (short) (Downloader.lineHeight + 2);
				this.topItem.startTime = 0;
			}
		} else if (++this.topItem.startTime > 30) {
			if (this.topItem.left < GameCanvas.viewWidth) {
				this.topItem.left += (short) this.spacing;
			} else {
				this.topItem = null;
			}
		}

		if (this.bottomItem == null) {
			synchronized (this.outgoingQueue) {
				if (this.outgoingQueue.size() > 0) {
					this.bottomItem = (Node) this.outgoingQueue.elementAt(0);
					this.outgoingQueue.removeElementAt(0);
				}
			}

			if (this.bottomItem != null) {
				// Data is {tile sheet, first digit frame, value}; frame data[1] + 10 is the glyph
				// drawn before the digits.
				int[] data = (int[]) this.bottomItem.data;
				int digitWidth = this.tileSheets[data[0]].getFrameHeight(data[1]);
				// Width adds one digit width per decimal digit, the data[1] + 10 glyph and the
				// icon: value 250 with 8-pixel digits gives 24 plus the other two.
				int width = String.valueOf(data[2]).length() * digitWidth + this.tileSheets[data[0]].getFrameHeight(data[1] + 10)
						+ this.tileSheets[this.bottomItem.width].getFrameHeight(this.bottomItem.height);
				this.bottomItem.left = (short) (GameCanvas.viewWidth - width);
				this.bottomItem.right = (short) width;
				this.bottomItem.bottom = (short) (Downloader.lineHeight + 2);
				this.bottomItem.startTime = 0;
			}
		} else if (++this.bottomItem.startTime > 30) {
			this.bottomItem = null;
		}

	}

	private void putIntCache(int key, int startTime, int duration) {
		Integer k = new Integer(key);
		// One Timers timer per key; a repeated key updates that timer's times instead of
		// creating another.
		if (this.intCache.containsKey(k)) {
			Timers.setTimes((Integer) this.intCache.get(k), startTime, duration);
		} else {
			int timerId = Timers.createAt(startTime, duration);
			this.intCache.put(k, new Integer(timerId));
		}

	}

	/**
	 * Ids come from idGen; a node is reachable by id and drawn once it is in both collections.
	 */
	private void addNode(Node node) {
		this.itemsById.put(new Integer(node.id), node);
		this.itemsList.addElement(node);
		this.dirty = true;
	}

	private void enqueueIncoming(Node node) {
		synchronized (this.incomingQueue) {
			this.incomingQueue.addElement(node);
		}

		// The caller pauses 5 ms after each enqueue; an interrupt just ends the pause early.
		try {
			Thread.sleep(5L);
		} catch (InterruptedException e) {
		}
	}

	private void enqueueOutgoing(Node node) {
		synchronized (this.outgoingQueue) {
			this.outgoingQueue.addElement(node);
		}

		try {
			Thread.sleep(5L);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Inserts the unit into a vector kept in ascending distance from (x, y), by binary search with
	 * exclusive bounds low = -1 and high = size. Ties go after the equal units already there: with
	 * distances [3, 5, 5, 9] a new 5 ends with low 2 and high 3, so it goes in at index 3.
	 */
	public static void insertSorted(Vector vector, Unit unit, int x, int y) {
		int dist = GameUtil.distance(unit.state.getPosX(), unit.state.getPosY(), x, y);
		int low = NO_INDEX;
		int high = vector.size();

		while (high - low > 1) {
			// + binds tighter than >>, so this is (low + high) / 2 rounded down.
			int mid = low + high >> 1;
			Unit other = (Unit) vector.elementAt(mid);
			if (dist < GameUtil.distance(other.state.getPosX(), other.state.getPosY(), x, y)) {
				high = mid;
			} else {
				low = mid;
			}
		}

		vector.insertElementAt(unit, high);
		// The distance is stored so pickObjectAt can compare candidates without measuring again.
		sortIndex.put(unit, new Integer(dist));
	}

	// Negative template values are indexes (-1 - value) into the given argument arrays.
	private void applyTemplate(Node node, short dx, short dy, int[] values, Object[] objects) {
		// The node's next field holds its template; a value of -2 in a template field reads
		// values[1], and a zero or positive value is copied as it is.
		Node t = node.next;
		node.priority = t.priority;
		if (t.opacity < 0) {
			node.opacity = (byte) values[-1 - t.opacity];
		} else {
			node.opacity = t.opacity;
		}

		if (t.layer < 0) {
			node.layer = (byte) values[-1 - t.layer];
		} else {
			node.layer = t.layer;
		}

		// Template positions are relative to the offset passed in, so one template can be stamped
		// at several places.
		node.left = (short) (t.left + dx);
		node.top = (short) (t.top + dy);
		if (t.right < 0) {
			node.right = (short) values[-1 - t.right];
		} else {
			node.right = t.right;
		}

		if (t.bottom < 0) {
			node.bottom = (short) values[-1 - t.bottom];
		} else {
			node.bottom = t.bottom;
		}

		if (t.width < 0) {
			node.width = values[-1 - t.width];
		} else {
			node.width = t.width;
		}

		if (t.height < 0) {
			node.height = values[-1 - t.height];
		} else {
			node.height = t.height;
		}

		// Only Integer data is treated as a slot index; any other object is assigned by reference
		// and thus shared between the template and every node made from it.
		if (t.data == null || !(t.data instanceof Integer)) {
			node.data = t.data;
		} else if ((Integer) t.data < 0) {
			node.data = objects[-1 - (Integer) t.data];
		} else {
			node.data = t.data;
		}

		if (t.extra == null || !(t.extra instanceof Integer)) {
			node.extra = t.extra;
		} else if ((Integer) t.extra < 0) {
			node.extra = objects[-1 - (Integer) t.extra];
		} else {
			node.extra = t.extra;
		}

		if (t.startTime < 0) {
			node.startTime = values[-1 - t.startTime];
		} else {
			node.startTime = t.startTime;
		}

		// The template endTime is a delay counted from the current frame.
		node.endTime = t.endTime + this.frameCounter;
		node.visible = true;
	}

	private void drawNode(CanvasPainter canvas, Node node, int minPriority, int maxPriority) {
		if (node == null) {
			return;
		}
		int type = node.kind;
		// Kinds 12 and 13, the text panels, ignore the priority range; instead they draw only
		// their stripe background when minPriority is below 100.
		if (type != 12 && type != 13) {
			int p = node.priority;
			if (p > maxPriority || p < minPriority) {
				return;
			}
		}

		switch (type) {
		case 0:
			((IconItem) GameState.effects.get(new Integer(node.width))).draw(canvas, 0, 0);
			break;
		case 1:
			((IconItem) GameState.effects.get(new Integer(node.width))).drawIcon(canvas, node.left + (node.right >> 1),
					node.top + (node.bottom >> 1));
			break;
		case 2:
			// Out-of-range sheets or frames are skipped instead of drawn.
			if (node.width < this.tileSheets.length && node.height < this.tileSheets[node.width].getSourceHeight()) {
				this.tileSheets[node.width].drawAnchored(canvas, node.height, node.left, node.top, node.opacity, node.layer);
			}
			break;
		case 3:
			// Kinds 3, 4 and 5 use node.width as the color; kind 3 strokes and kind 4 fills the
			// rectangle.
			canvas.setColor(node.width);
			canvas.strokeRect(node.left, node.top, node.right, node.bottom);
			break;
		case 4:
			canvas.setColor(node.width);
			canvas.fillRect(node.left, node.top, node.right, node.bottom);
			break;
		case 5:
			canvas.setColor(node.width);
			// Kind 5 keeps the end point as an offset from the start, as addLine stores it.
			canvas.drawLine(node.left, node.top, node.left + node.right, node.top + node.bottom);
			break;
		case 6:
			canvas.setColor(node.width);
			// Kind 6 fills a fraction of its width given by height out of 10000: right 80 at
			// height 2500 fills 20 pixels.
			canvas.fillRect(node.left, node.top, node.right * node.height / 10000, node.bottom);
			break;
		case 7:
			GameUtil.drawGlyphString(canvas, this.tileSheets[node.width], node.height, (String) node.data, node.left, node.top,
					node.opacity, node.layer);
			break;
		case 8:
			this.tileSheets[node.width].drawAnchored(canvas, node.height, node.left, node.top, node.opacity, node.layer);
			// Data is {axis, step, delay, extent, target, next frame}; the node is drawn every
			// frame but moves only when the frame counter reaches data[5].
			int[] data = (int[]) node.data;
			if (this.frameCounter < data[5]) {
				return;
			}

			data[5] = this.frameCounter + data[2];
			if (data[0] == 0) {
				node.left = (short) (node.left + data[1]);
				// On reaching the target the node stops on it, turns around and moves the target
				// back by the extent, so it swings between start + extent and start: from left 0
				// with extent 30 the target goes 30, then 0, then 30.
				if ((data[1] > 0 && node.left >= data[4]) || (data[1] < 0 && node.left <= data[4])) {
					node.left = (short) data[4];
					data[1] = -data[1];
					data[4] -= data[3];
					data[3] = -data[3];
				}
			} else {
				node.top = (short) (node.top + data[1]);
				if ((data[1] > 0 && node.top >= data[4]) || (data[1] < 0 && node.top <= data[4])) {
					node.top = (short) data[4];
					data[1] = -data[1];
					data[4] -= data[3];
					data[3] = -data[3];
				}
			}
			break;
		case 9:
			// Data lists frame numbers; node.height is how many frames each one lasts and
			// startTime is the current entry, wrapping to 0 after the last.
			data = (int[]) node.data;
			if (this.frameCounter > node.endTime + node.height) {
				if (node.startTime < data.length - 1) {
					node.startTime++;
				} else {
					node.startTime = 0;
				}

				node.endTime = this.frameCounter;
			}

			// A negative entry, a negative sheet or a hidden node draws nothing for that step.
			if (node.visible && node.width >= 0 && data[node.startTime] >= 0) {
				this.tileSheets[node.width].drawAnchored(canvas, data[node.startTime], node.left, node.top, node.opacity, node.layer);
			}
			break;
		case 10:
			data = (int[]) node.data;
			// The phase in startTime counts 0 to 22 and steps once more than 7 updates have passed
			// since the last step.
			if (this.frameCounter - node.endTime > SHIFT_WINDOW) {
				node.endTime = this.frameCounter;
				if (node.startTime > 21) {
					node.startTime = 0;
				} else {
					node.startTime++;
				}
			}

			if (node.width == 0) {
				// Width 0 with an icon in data[1]: phases 7 to 13 show only the icon, later phases
				// show nothing, and phases 0 to 6 show the value.
				if ((node.startTime < 0 || node.startTime > 6) && data[1] != NO_INDEX) {
					if (node.startTime >= 7 && node.startTime <= 13) {
						this.tileSheets[data[0]].drawAnchored(canvas, data[1], node.left, node.top, node.opacity, node.layer);
					}
					break;
				}

				// The data[3] + 10 glyph is placed to the left of the value frame data[3] +
				// data[4], using that value frame's width.
				int valueWidth = this.tileSheets[data[2]].getFrameHeight(data[3] + data[4]);
				this.tileSheets[data[2]].drawAnchored(canvas, data[3] + 10, node.left - valueWidth, node.top + node.bottom, node.opacity,
						node.layer);
				this.tileSheets[data[2]].drawAnchored(canvas, data[3] + data[4], node.left, node.top + node.bottom, node.opacity, node.layer);
			} else {
				int iconWidth = 0;
				if (data[1] != NO_INDEX) {
					this.tileSheets[data[0]].drawAnchored(canvas, data[1], node.left, node.top + node.bottom, node.opacity, node.layer);
					iconWidth = this.tileSheets[data[0]].getFrameHeight(data[1]);
				}

				// In the other width mode the icon stays up and the value blinks, drawn on even
				// phases only.
				if (node.startTime % 2 == 0) {
					this.tileSheets[data[2]].drawAnchored(canvas, data[3] + data[4], node.left - iconWidth, 1 + (node.top + node.bottom),
							node.opacity, node.layer);
				}
			}
			break;
		case 11:
			// Anchor 20 is used whatever the node's layer, which addIconWithState only uses to
			// place the node.
			this.tileSheets[node.width].drawAnchored(canvas, node.height, node.left, node.top, node.opacity, 20);
			data = (int[]) node.data;
			switch (data[1]) {
			case 0:
			default:
				break;
			case 1:
				// State 1 covers the icon from its bottom edge up by data[2] pixels with frame
				// data[3].
				GameUtil.drawFrame(canvas, data[3], node.left, node.top + node.bottom - data[2], node.right, data[2]);
				break;
			case 2:
				// State 2 flashes a white outline in three steps of two counts, each drawn a
				// little larger, then stops after count 6.
				if (node.startTime < 2) {
					canvas.setColor(16777215);
					canvas.strokeRect(node.left, node.top, node.right - 1, node.bottom - 1);
					canvas.strokeRect(node.left + 1, node.top + 1, node.right - 3, node.bottom - 3);
				} else if (node.startTime < 4) {
					canvas.setColor(16777215);
					canvas.strokeRect(node.left - 1, node.top - 1, node.right + 1, node.bottom + 1);
					canvas.strokeRect(node.left, node.top, node.right - 1, node.bottom - 1);
				} else if (node.startTime < 6) {
					canvas.setColor(16777215);
					canvas.strokeRect(node.left - 1, node.top - 1, node.right + 1, node.bottom + 1);
				}
			}
			break;
		case 12:
			Vector lines = (Vector) node.data;
			Vector colors = (Vector) node.extra;
			if (lines.size() <= 0) {
				break;
			}

			int cl = canvas.getClipLeft();
			int ct = canvas.getClipTop();
			int cw = canvas.getClipWidth();
			int ch = canvas.getClipHeight();
			// Calling pushClip with the saved values restores the earlier clip, so each early exit
			// below hands it back.
			canvas.pushClip(node.left, node.top, node.right, node.bottom);
			if (minPriority < 100) {
				canvas.pushClip(cl, ct, cw, ch);
				this.drawStripes(canvas, node);
				break;
			}

			// The head line is laid out on its first draw and the result replaces the string, so
			// it is laid out only once.
			Object first = lines.elementAt(0);
			Vector text;
			if (first instanceof String) {
				text = GameUtil.layoutText((String) first, 100000, Downloader.defaultFont, true);
				lines.setElementAt(text, 0);
			} else {
				text = (Vector) first;
			}

			int color = (Integer) colors.elementAt(0);
			canvas.pushClip(node.left, node.top, node.right, node.bottom);
			// The line enters from the right edge and moves left 4 pixels per frame since endTime.
			int contentWidth = GameUtil.drawRichBlocks(canvas, text,
					node.left + node.right - (this.frameCounter - node.endTime) * 4,
					node.top + (node.bottom >> 1) - (Downloader.defaultFont.getScaledSize() >> 1), color, 0, false, ALIGN_RIGHT);
			// A line leaves once it has fully scrolled out: with a 200-pixel panel and 150-pixel
			// content that is after 4t > 330, at frame 83; its color and history key go with it
			// and the clock restarts for the next line.
			if ((this.frameCounter - node.endTime) * 4 > contentWidth + node.right - 20) {
				lines.removeElementAt(0);
				colors.removeElementAt(0);
				// payload keeps one history key per line, in the same order as the lines and
				// colors.
				Long hk = (Long) ((Vector) node.payload).elementAt(0);
				((Vector) node.payload).removeElementAt(0);
				((IndexedMap) node.attachment).remove(hk);
				node.endTime = this.frameCounter;
			}

			canvas.pushClip(cl, ct, cw, ch);
			break;
		case 13:
			lines = (Vector) node.data;
			colors = (Vector) node.extra;
			if (lines.size() <= 0) {
				break;
			}

			if (minPriority < 100) {
				this.drawStripes(canvas, node);
				break;
			}

			cl = canvas.getClipLeft();
			ct = canvas.getClipTop();
			cw = canvas.getClipWidth();
			ch = canvas.getClipHeight();
			canvas.pushClip(node.left, node.top, node.right, node.bottom);
			Vector lineA = (Vector) lines.elementAt(0);
			int colorA = (Integer) colors.elementAt(0);
			// Width 0 is the hold phase showing the first two lines; width 1 is the scroll phase,
			// moving lines up 2 pixels per frame.
			if (node.width == 0) {
				GameUtil.drawRichBlocks(canvas, lineA, node.left,
						node.top + (node.bottom >> 2) - (Downloader.defaultFont.getScaledSize() >> 1) + 2, colorA, 0, false, ALIGN_RIGHT);
				if (lines.size() > 1) {
					Vector lineB = (Vector) lines.elementAt(1);
					int colorB = (Integer) colors.elementAt(1);
					GameUtil.drawRichBlocks(canvas, lineB, node.left, node.top + node.bottom / 2 + (node.bottom >> 2)
							- (Downloader.defaultFont.getScaledSize() >> 1) + 2, colorB, 0, false, 20);
				}

				// The hold lasts 20 frames before the scroll begins.
				if (this.frameCounter - node.endTime > 20) {
					node.width = 1;
					node.endTime = this.frameCounter;
				}
			} else {
				GameUtil.drawRichBlocks(canvas, lineA, node.left, node.top - (this.frameCounter - node.endTime) * 2 + (node.bottom >> 2)
						- (Downloader.defaultFont.getScaledSize() >> 1) + 2, colorA, 0, false, ALIGN_RIGHT);
				if (lines.size() > 1) {
					Vector lineB = (Vector) lines.elementAt(1);
					int colorB = (Integer) colors.elementAt(1);
					GameUtil.drawRichBlocks(canvas, lineB, node.left, node.top + node.bottom / 2 - (this.frameCounter - node.endTime) * 2
							+ (node.bottom >> 2) - (Downloader.defaultFont.getScaledSize() >> 1) + 2, colorB, 0, false, ALIGN_RIGHT);
				}

				if (lines.size() > 2) {
					Vector lineC = (Vector) lines.elementAt(2);
					int colorC = (Integer) colors.elementAt(2);
					GameUtil.drawRichBlocks(canvas, lineC, node.left, node.top + node.bottom - (this.frameCounter - node.endTime) * 2
							+ (node.bottom >> 2) - (Downloader.defaultFont.getScaledSize() >> 1) + 2, colorC, 0, false, ALIGN_RIGHT);
				}

				// Once the text has moved one font height, the first line and its color and key
				// are dropped and the hold phase returns.
				if ((this.frameCounter - node.endTime) * 2 > Downloader.defaultFont.getScaledSize()) {
					node.width = 0;
					if (lines.size() > 1) {
						if (((IndexedMap) node.attachment).size() > 1) {
							Long second = (Long) ((Vector) node.payload).elementAt(0);
							// The dropped line's history entry is removed only when its key
							// differs from the map's second key; with a single line left the whole
							// history is cleared instead.
							if (!second.equals((Long) ((IndexedMap) node.attachment).keyAt(1))) {
								((IndexedMap) node.attachment).remove(second);
							}
						}
					} else {
						((IndexedMap) node.attachment).clear();
					}

					((Vector) node.payload).removeElementAt(0);
					lines.removeElementAt(0);
					colors.removeElementAt(0);
					// With the sub panel empty, the main panel drops to sit on the sub panel's
					// bottom edge, as setPanelY does.
					if (lines.size() == 0) {
						this.mainItem.top = (short) (this.subItem.top + this.subItem.bottom - this.mainItem.bottom);
					}
				}
			}

			canvas.pushClip(cl, ct, cw, ch);
			break;
		case 14:
			// Negative remaining time is shown as 0.
			int remaining = Timers.getRemainingSeconds((Integer) node.data);
			if (remaining < 0) {
				remaining = 0;
			}

			GameUtil.drawGlyphString(canvas, this.tileSheets[node.width], node.height, String.valueOf(remaining), node.left, node.top, node.opacity,
					node.layer);
			int textW = String.valueOf(remaining).length() * this.tileSheets[node.width].getFrameHeight(node.height);
			// An outlined apostrophe follows the digits.
			GameUtil.drawOutlinedString(canvas, "'", node.left + textW, node.top, 16777215, 0, node.layer);
			if (remaining == 0) {
				// At zero the node takes itself out and sends command 15060 with its extra array;
				// draw() steps back so the next node is not skipped.
				this.removeItemById(node.id);
				this.sendCommand(15060, node.extra);
			}
			break;
		case 15:
			Node mainNode = (Node) this.itemsById.get(new Integer(this.mainPanelId));
			Node subNode = (Node) this.itemsById.get(new Integer(this.subPanelId));
			int offY;
			// The banner sits on top of the main panel when it has lines, else on top of the sub
			// panel, else on the sub panel's bottom edge.
			if (mainNode != null && ((Vector) mainNode.data).size() > 0) {
				offY = mainNode.top - node.bottom;
			} else if (subNode != null && ((Vector) subNode.data).size() > 0) {
				offY = subNode.top - node.bottom;
			} else {
				offY = subNode.top + subNode.bottom - node.bottom;
			}

			// Counts 0 and 1 of the banner draw a white block instead of its contents.
			if (node.startTime > 1) {
				textW = this.tileSheets[node.width].getFrameHeight(node.height);
				this.tileSheets[node.width].drawAnchored(canvas, node.height, node.left, offY, 0, 36);
				GameUtil.drawOutlinedString(canvas, (String) node.data, node.left + textW, offY, (Integer) node.extra, 0, 36);
				if (ScriptVm.getVersion() > 3 && node.payload != null) {
					int[] vals = (int[]) node.payload;
					int baseX = node.left;
					int yPos = offY + 1;
					// With a positive count the data[1] + 10 glyph goes to the left of the digits
					// by the width of the digits plus that glyph.
					if (vals[2] > 0) {
						this.tileSheets[vals[0]].drawAnchored(canvas, vals[1] + 10, baseX + textW - (String.valueOf(vals[2]).length()
								* this.tileSheets[vals[0]].getFrameHeight(vals[1]) + this.tileSheets[vals[0]].getFrameHeight(vals[1] + 10)), yPos,
								0, 36);
					}

					GameUtil.drawGlyphString(canvas, this.tileSheets[vals[0]], vals[1], String.valueOf(vals[2]), baseX + textW, yPos, 0, 40);
				}
			} else if (node.startTime >= 0) {
				canvas.setColor(16777215);
				canvas.fillRect(node.left, offY - node.bottom, node.right, node.bottom);
			}
			break;
		case 16:
			mainNode = (Node) this.itemsById.get(new Integer(this.mainPanelId));
			subNode = (Node) this.itemsById.get(new Integer(this.subPanelId));
			if (mainNode != null && ((Vector) mainNode.data).size() > 0) {
				offY = mainNode.top;
			} else if (subNode != null && ((Vector) subNode.data).size() > 0) {
				offY = subNode.top;
			} else {
				offY = subNode.top + subNode.bottom;
			}

			if (node.startTime > 1) {
				// Kind 16 takes its values from bottomItem, which is the node paint passes in.
				data = (int[]) this.bottomItem.data;
				int drawX = node.left;
				this.tileSheets[node.width].drawAnchored(canvas, node.height, drawX, offY, 0, 36);
				drawX += this.tileSheets[node.width].getFrameHeight(node.height);
				// The data[1] + 10 glyph is drawn only for a value of 0 or more.
				if (data[2] >= 0) {
					this.tileSheets[data[0]].drawAnchored(canvas, data[1] + 10, drawX, offY, 0, 36);
					drawX += this.tileSheets[data[0]].getFrameHeight(data[1] + 10);
				}

				GameUtil.drawGlyphString(canvas, this.tileSheets[data[0]], data[1], String.valueOf(data[2]), drawX, offY, 0, 36);
			} else if (node.startTime >= 0) {
				canvas.setColor(16777215);
				canvas.fillRect(node.left, offY - node.bottom, node.right, node.bottom);
			}
			break;
		case 17:
			mainNode = (Node) this.itemsById.get(new Integer(this.mainPanelId));
			subNode = (Node) this.itemsById.get(new Integer(this.subPanelId));
			if ((mainNode == null || ((Vector) mainNode.data).size() <= 0) && (subNode == null || ((Vector) subNode.data).size() <= 0)) {
				int baseTop = subNode.top;
			}

			// The label is moved up when its text would come nearer than SCROLL_MARGIN to the
			// bottom; layer bit 32 measures no text height and bit 64 a quarter of it.
			int y = node.top;
			if (node.data != null) {
				int sY = canvas.getTextStyle().getScaledSize();
				if ((node.layer & 32) != 0) {
					sY = 0;
				} else if ((node.layer & 64) != 0) {
					sY /= 4;
				}

				if (y + sY > GameCanvas.viewHeight - SCROLL_MARGIN) {
					y -= y + sY - (GameCanvas.viewHeight - SCROLL_MARGIN);
				}
			}

			// The same clamp applies across: bit 8 measures no width and bit 1 half. At x 180 with
			// 60-pixel text in a 240-pixel view, 240 > 209 moves x to 149.
			int x = node.left;
			if (node.data != null) {
				int sX = canvas.getTextStyle().stringWidth((String) node.data);
				if ((node.layer & 8) != 0) {
					sX = 0;
				} else if ((node.layer & 1) != 0) {
					sX /= 2;
				}

				if (x + sX > GameCanvas.viewWidth - TEXT_MARGIN) {
					x -= x + sX - (GameCanvas.viewWidth - TEXT_MARGIN);
				}
			}

			canvas.setColor(node.width);
			if (node.data != null) {
				GameUtil.drawOutlinedString(canvas, (String) node.data, x, y, node.width, node.height, node.layer);
			}
			break;
		case 18:
			// From script version 2 the bubble can carry its own font, which is set here and
			// replaced by the default font after drawing.
			if (ScriptVm.getVersion() >= 2 && node.payload != null) {
				canvas.setTextStyle((FontMetrics) node.payload);
			}

			y = node.top;
			data = (int[]) node.extra;
			// Extra is {outlined, anchor mode, color, border color, offset}; mode 1 sets y from
			// the panels, raised by the offset.
			if (data[1] == 1) {
				mainNode = (Node) this.itemsById.get(new Integer(this.mainPanelId));
				subNode = (Node) this.itemsById.get(new Integer(this.subPanelId));
				if (mainNode != null && ((Vector) mainNode.data).size() > 0) {
					y = mainNode.top - node.bottom - data[4];
				} else if (subNode != null && ((Vector) subNode.data).size() > 0) {
					y = subNode.top - node.bottom - data[4];
				} else {
					y = subNode.top + subNode.bottom - node.bottom - data[4];
				}
			}

			FontMetrics font = node.payload != null ? (FontMetrics) node.payload : Downloader.defaultFont;
			// The text is laid out again on each draw, wrapped to the view width.
			text = GameUtil.layoutText((String) node.data, GameCanvas.viewWidth, font, true);
			if (data[0] == 1) {
				GameUtil.drawRichVector(canvas, text, node.left, y, data[2], data[3], true, node.layer, font);
			} else {
				GameUtil.drawRichVector(canvas, text, node.left, y, data[2], data[3], false, node.layer, font);
			}

			if (ScriptVm.getVersion() >= 2) {
				canvas.setTextStyle(Downloader.defaultFont);
			}
			break;
		case 19:
			GameUtil.drawFrame(canvas, node.width, node.left, node.top, node.right, node.bottom);
			break;
		case 20:
			if (node.width < this.tileSheets.length && node.height < this.tileSheets[node.width].getSourceHeight()) {
				y = node.top;
				mainNode = (Node) this.itemsById.get(new Integer(this.mainPanelId));
				subNode = (Node) this.itemsById.get(new Integer(this.subPanelId));
				// A highlight is raised by the height of each panel that has lines, the same shift
				// as getItemBounds and label hits use.
				if (mainNode != null && ((Vector) mainNode.data).size() > 0) {
					y -= mainNode.bottom;
				}

				if (subNode != null && ((Vector) subNode.data).size() > 0) {
					y -= subNode.bottom;
				}

				this.tileSheets[node.width].drawAnchored(canvas, node.height, node.left, y, node.opacity, node.layer);
			}
			break;
		default:
			break;
		}

	}

	private int findCacheIndex(int key) {
		Integer idx = (Integer) this.intCache.get(new Integer(key));
		return idx == null ? NO_INDEX : idx;
	}

	/**
	 * Draws a panel background a few pixels wider on the left: seven narrowed top rows, one bottom
	 * row and a body between them, or one plain block when the height is 8 or less.
	 */
	private void drawStripes(CanvasPainter canvas, Node node) {
		int frame = node.width;
		int x1 = node.left - SHIFT_WINDOW;
		int x2 = node.left + node.right - 1;
		int y1 = node.top;
		int y2 = node.top + node.bottom + 1;
		int w = x2 - x1;
		int h = y2 - y1;
		int insetCount = stripeInsets.length;
		int tailCount = stripeTail.length;
		if (w > 0 && h > insetCount + tailCount) {
			for (int i = 0; i < insetCount; ++i) {
				// For left 10, right 100, top 50, bottom 40 the area is x 3, width 106, y 50,
				// height 41; row 0 starts at x 9 with width 94.
				GameUtil.drawFrame(canvas, frame, x1 + stripeInsets[i], y1 + i, w - stripeInsets[i] * 2, 1);
			}

			for (int i = 0; i < tailCount; ++i) {
				GameUtil.drawFrame(canvas, frame, x1 + stripeTail[tailCount - 1 - i], y2 - tailCount + i,
						w - stripeTail[tailCount - 1 - i] * 2, 1);
			}

			// The body then covers y 57 with height 33, and the single bottom row lies at y 90.
			GameUtil.drawFrame(canvas, frame, x1, y1 + insetCount, w, h - insetCount - tailCount);
		} else {
			GameUtil.drawFrame(canvas, frame, x1, y1, w, h);
		}

	}

	/**
	 * Returns seven ints: {-1, tag, x, y, width, height, flags} for a label region, {unit index,
	 * 0, ...} for a unit, or {-1, -1, 0, ...} when nothing is hit. Labels are tried first, newest
	 * first; units come next, and the player last.
	 */
	public static int[] pickObjectAt(int x, int y) {
		SceneRenderer renderer = GameState.panel;
		if (renderer != null) {
			for (int i = renderer.messageList.size() - 1; i >= 0; --i) {
				TextBlock block = (TextBlock) renderer.messageList.elementAt(i);
				if (block.enabled) {
					// Clipped regions move up with the panels, by the height of each one that has
					// lines.
					if (block.useClip) {
						int by = block.y;
						Node mainPanel = (Node) renderer.itemsById.get(new Integer(renderer.mainPanelId));
						Node subPanel = (Node) renderer.itemsById.get(new Integer(renderer.subPanelId));
						if (mainPanel != null && ((Vector) mainPanel.data).size() > 0) {
							by -= mainPanel.bottom;
						}

						if (subPanel != null && ((Vector) subPanel.data).size() > 0) {
							by -= subPanel.bottom;
						}

						if (GameUtil.pointInRect(block.x, by, block.width, block.height, x, y)) {
							return new int[] { -1, block.tag, block.x, by, block.width, block.height, block.flags };
						}
					} else if (GameUtil.pointInRect(block.x, block.y, block.width, block.height, x, y)) {
						return new int[] { -1, block.tag, block.x, block.y, block.width, block.height, block.flags };
					}
				}
			}
		}

		if (GameState.view != null) {
			// The global is read on each pick, so a script can change the threshold between
			// touches.
			int grade = GameUtil.getGlobalInt("SELECT_SPRITE_FRESHHOLD");
			if (grade != spriteSelectThreshold) {
				spriteSelectThreshold = grade;
			}

			int count = GameState.objects.size();
			// screen coordinates to map coordinates
			int mapX = GameCanvas.frameWidth * x / GameCanvas.viewWidth + GameState.scrollX;
			int mapY = GameCanvas.frameWidth * y / GameCanvas.viewWidth + GameState.scrollY;
			sortBuffer.removeAllElements();
			sortIndex.clear();

			for (int i = 0; i < count; ++i) {
				Unit unit = (Unit) GameState.objects.elementAt(i);
				// Only units the view accepts as targets are candidates.
				if (GameState.view.filterTargetable(unit) != null) {
					int[] bb = unit.getHitbox();
					int adjust = 0;
					// An active, unmarked unit of type 3 on the player's team with a hint has its
					// hitbox grown upward by a line height plus 47.
					if (unit.getType() == 3 && unit.team == GameState.player.team && unit.active && !unit.marked
							&& unit.getAttribute("AnimateKey_Hint") != null) {
						adjust = Downloader.lineHeight + 47;
					}

					// Candidates are kept nearest first from the touch point.
					if (GameUtil.pointInRect(bb[0], bb[1] - adjust, bb[2], adjust + bb[3], mapX, mapY)) {
						insertSorted(sortBuffer, unit, mapX, mapY);
					}
				}
			}

			boolean checkPlayer;
			int found = sortBuffer.size();
			if (found > 1) {
				Unit first = (Unit) sortBuffer.elementAt(0);
				int base = (Integer) sortIndex.get(first);
				// index of the last close unit; stays found - 1 when no unit is beyond the threshold
				int matches = found - 1;

				// With threshold 20 and distances 10, 25, 40 the gap 15 is kept and 30 is not, so
				// matches becomes 1 and the first two units are considered.
				for (int i = 1; i < found; ++i) {
					Unit u = (Unit) sortBuffer.elementAt(i);
					int dist = (Integer) sortIndex.get(u);
					if (Math.abs(dist - base) > spriteSelectThreshold) {
						matches = i - 1;
						break;
					}
				}

				// A zero here means the second candidate is already beyond the threshold, so the
				// closest unit is returned, and the type rules below are skipped.
				if (matches == 0) {
					return new int[] { first.getIndex(), 0, 0, 0, 0, 0, 0 };
				}

				int primary = -1;
				int curSide = -1;
				int npc = -1;
				int secondarySame = -1;

				// In each group only the nearest unit is kept: an enemy player unit, a type 3 unit
				// with npc_data[1] of 1 that is unmarked, another marked type 3 unit, or a
				// teammate found in the ally records.
				for (int i = 0; i <= matches; ++i) {
					Unit u = (Unit) sortBuffer.elementAt(i);
					if (u.getType() == 1) {
						Unit player = GameState.player;
						if (player.team != u.team) {
							if (primary == -1) {
								primary = i;
							}
						} else if (player.inTeam() && u.inTeam()) {
							// The attribute array's element 61 is the global object id of the ally
							// table.
							int[] info = (int[]) GameState.instance.getAttribute("game_role_infor");
							IndexedMap allies = (IndexedMap) ScriptVm.globalObjects.get(new Integer(info[61]));
							if (allies != null) {
								int m = allies.size();

								for (int j = 0; j < m; ++j) {
									int[] rec = (int[]) allies.valueAt(j);
									if (rec[0] == u.getIndex()) {
										if (secondarySame == -1) {
											secondarySame = i;
										}
										break;
									}
								}
							}
						}
					} else if (u.getType() == 3) {
						if (((int[]) u.getAttribute("npc_data"))[1] == 1) {
							if (!u.marked && curSide == -1) {
								curSide = i;
							}
						} else if (u.marked && npc == -1) {
							npc = i;
						}
					}
				}

				Unit hitUnit;
				// The groups are tried in that order; when all are empty the player's own hitbox
				// is tested.
				if (primary != -1) {
					hitUnit = (Unit) sortBuffer.elementAt(primary);
					checkPlayer = false;
				} else if (curSide != -1) {
					hitUnit = (Unit) sortBuffer.elementAt(curSide);
					checkPlayer = false;
				} else if (npc != -1) {
					hitUnit = (Unit) sortBuffer.elementAt(npc);
					checkPlayer = false;
				} else if (secondarySame == -1) {
					hitUnit = null;
					checkPlayer = true;
				} else {
					hitUnit = (Unit) sortBuffer.elementAt(secondarySame);
					checkPlayer = false;
				}

				if (hitUnit != null) {
					return new int[] { hitUnit.getIndex(), 0, 0, 0, 0, 0, 0 };
				}
			} else {
				if (found == 1) {
					return new int[] { ((Unit) sortBuffer.elementAt(0)).getIndex(), 0, 0, 0, 0, 0, 0 };
				}
				checkPlayer = true;
			}

			if (checkPlayer) {
				Unit player = GameState.player;
				if (player != null) {
					int[] bb = player.getHitbox();
					if (GameUtil.pointInRect(bb[0], bb[1], bb[2], bb[3], mapX, mapY)) {
						return new int[] { GameState.player.getIndex(), 0, 0, 0, 0, 0, 0 };
					}
				}
			}
		}

		return new int[] { NO_INDEX, NO_INDEX, 0, 0, 0, 0, 0 };
	}

	/**
	 * Unknown keys do nothing, so command 15030 is sent at most once per recorded timer.
	 */
	private void removeCached(int key) {
		Integer k = new Integer(key);
		if (this.intCache.containsKey(k)) {
			Timers.cancel((Integer) this.intCache.get(k));
			this.intCache.remove(k);
			this.sendCommand(15030, new int[] { key });
		}

	}

	/**
	 * Only the first list entry with the id is removed; the list is marked for re-sorting.
	 */
	private void removeItemById(int index) {
		this.itemsById.remove(new Integer(index));

		for (int i = 0; i < this.itemsList.size(); ++i) {
			Node node = (Node) this.itemsList.elementAt(i);
			if (node.id == index) {
				this.itemsList.removeElementAt(i);
				break;
			}
		}

		this.dirty = true;
	}

	/**
	 * Makes a text panel of the given kind and makes it the main panel. Its data holds the lines,
	 * extra the line colors, payload one history key per line, and attachment the history map from
	 * key to text.
	 */
	public int addSprite(int x, int y, int w, int h, int priority, int state, int tileIndex, byte kind) {
		Node n = new Node(this.idGen.nextId(), kind);
		this.mainItem = n;
		n.priority = priority;
		n.left = (short) x;
		n.top = (short) y;
		n.right = (short) w;
		n.bottom = (short) h;
		n.startTime = state;
		n.width = tileIndex;
		n.data = new Vector();
		this.mainItem.extra = new Vector();
		this.mainItem.payload = new Vector();
		this.mainItem.attachment = new IndexedMap();
		this.addNode(this.mainItem);
		this.mainPanelId = this.mainItem.id;
		return this.mainPanelId;
	}

	/**
	 * Each call registers this renderer and the payload with the VM and calls its GameCommand
	 * function with {renderer handle, command, payload handle}. initPanel must have run first,
	 * since locking a null panel throws NullPointerException.
	 */
	public synchronized void sendCommand(int commandIndex, Object payload) {
		synchronized (this.panel) {
			int host = this.panel.addObject(this);
			int cmd = commandIndex;
			int data = this.panel.addObject(payload);
			int[] cmdArgs = new int[] { host, cmd, data };
			this.panel.callByName("GameCommand", cmdArgs);
		}
	}

	public int addRotatingFrame(int width, int left, int top, int zI, int frameA, int frameB, int axis, int priority) {
		Node n = new Node(this.idGen.nextId(), (byte) 10);
		n.width = width;
		n.left = (short) left;
		n.top = (short) top;
		n.data = new int[] { zI, frameA, frameB, axis, priority };
		// endTime starts at the current frame, so the first phase step comes more than 7 updates
		// later.
		n.endTime = this.frameCounter;
		n.layer = 24;
		this.addNode(n);
		return n.id;
	}

	/**
	 * Puts the sub panel's bottom edge at newY and the main panel directly above it when the sub
	 * panel has lines, else level with its bottom. For newY 300, sub height 40 and main height 30
	 * the sub top is 260 and the main top 230, or 270 when the sub panel is empty.
	 */
	public void setPanelY(int newY) {
		this.subItem.top = (short) (newY - this.subItem.bottom);
		if (((Vector) this.subItem.data).size() > 0) {
			this.mainItem.top = (short) (this.subItem.top - this.mainItem.bottom);
		} else {
			this.mainItem.top = (short) (this.subItem.top + this.subItem.bottom - this.mainItem.bottom);
		}

	}

	public int addTile(int id, int tileIndex, int flags, int left, int top, int width, int height) {
		Node n = new Node(this.idGen.nextId(), (byte) 2);
		n.priority = id;
		n.width = tileIndex;
		n.height = flags;
		n.left = (short) left;
		n.top = (short) top;
		// The width and height arguments become the opacity and layer that drawAnchored receives;
		// id becomes the draw priority.
		n.opacity = (byte) width;
		n.layer = (byte) height;
		this.addNode(n);
		return n.id;
	}

	public int addScaledImage(int flags, int index, int left, int top, int right, int bottom) {
		Node n = new Node(this.idGen.nextId(), (byte) 1);
		n.priority = flags;
		n.width = index;
		n.left = (short) left;
		n.top = (short) top;
		n.right = (short) right;
		n.bottom = (short) bottom;
		this.addNode(n);
		return n.id;
	}

	public int addLine(int flags, int priority, int left, int top, int right, int bottom) {
		Node n = new Node(this.idGen.nextId(), (byte) 5);
		n.priority = flags;
		n.width = priority;
		n.left = (short) left;
		n.top = (short) top;
		// End points become offsets: (10, 20) to (50, 5) stores right 40 and bottom -15.
		n.right = (short) (right - left);
		n.bottom = (short) (bottom - top);
		this.addNode(n);
		return n.id;
	}

	public int addAnimatedFrames(int flags, int width, int height, int left, int top, int opacity, int layer, int direction, int sourceExtent,
			int destExtent) {
		Node n = new Node(this.idGen.nextId(), (byte) 8);
		n.priority = flags;
		n.width = width;
		n.height = height;
		n.left = (short) left;
		n.top = (short) top;
		n.opacity = (byte) opacity;
		n.layer = (byte) layer;
		// Both extents are divided by their gcd for step and delay: 30 and 20 give a step of 3
		// pixels every 2 frames with the first target at start + 30.
		int gcdVal = GameUtil.gcd(sourceExtent, destExtent);
		int[] data = new int[] { direction, sourceExtent / gcdVal, destExtent / gcdVal, sourceExtent, 0, 0 };
		if (direction == 0) {
			data[4] = n.left + sourceExtent;
		} else {
			data[4] = n.top + sourceExtent;
		}
		data[5] = this.frameCounter;

		n.data = data;
		this.addNode(n);
		return n.id;
	}

	public int addText(int align, int width, int height, int left, int top, int opacity, int layer, int value) {
		Node n = new Node(this.idGen.nextId(), (byte) 7);
		n.priority = align;
		n.width = width;
		n.height = height;
		n.left = (short) left;
		n.top = (short) top;
		n.opacity = (byte) opacity;
		n.layer = (byte) layer;
		n.data = String.valueOf(value);
		this.addNode(n);
		return n.id;
	}

	public int addHighlight(int id, int index, int flags, int left, int top, int width, int height) {
		Node n = new Node(this.idGen.nextId(), (byte) 20);
		n.priority = id;
		n.width = index;
		n.height = flags;
		n.left = (short) left;
		n.top = (short) top;
		n.opacity = (byte) width;
		n.layer = (byte) height;
		this.addNode(n);
		return n.id;
	}

	public int addScaledRect(int flags, int level, int left, int top, int right, int bottom) {
		Node n = new Node(this.idGen.nextId(), (byte) 6);
		n.priority = flags;
		n.width = level;
		// 10000 is a full bar; setItemProgress changes it.
		n.height = 10000;
		n.left = (short) left;
		n.top = (short) top;
		n.right = (short) right;
		n.bottom = (short) bottom;
		this.addNode(n);
		return n.id;
	}

	public int addPanel(int x, int y, int width, int height, int priority, int state, int tileIndex) {
		Node n = new Node(this.idGen.nextId(), (byte) 13);
		this.subItem = n;
		n.priority = priority;
		n.left = (short) x;
		n.top = (short) y;
		n.right = (short) width;
		n.bottom = (short) height;
		n.startTime = state;
		n.width = tileIndex;
		n.data = new Vector();
		this.subItem.extra = new Vector();
		this.subItem.payload = new Vector();
		this.subItem.attachment = new IndexedMap();
		this.addNode(this.subItem);
		this.subPanelId = this.subItem.id;
		// Recorded once here; getTotalHeight uses it even after setPanelY moves the panel.
		this.panelBaseY = this.subItem.top;
		return this.subPanelId;
	}

	public void addChatLine(int tileIndex, int frame, int color, String payload, int flags) {
		// -1 for the icon means the banner gets no count payload.
		this.addChatLineWithPart(tileIndex, frame, color, payload, flags, NO_INDEX, NO_INDEX, NO_INDEX);
	}

	/**
	 * The node is queued rather than added, so updateSpawnQueues shows it only once earlier
	 * banners have gone. tag and left give the icon sheet and frame, and width becomes the text
	 * color.
	 */
	public void addChatLineWithPart(int tag, int left, int width, String text, int flags, int iconId, int iconState, int iconCount) {
		Node n = new Node(this.idGen.nextId(), (byte) 15);
		n.width = tag;
		n.height = left;
		n.extra = new Integer(width);
		n.data = text;
		n.priority = flags;
		if (iconId != -1) {
			n.payload = new int[] { iconId, iconState, iconCount };
		}

		this.enqueueIncoming(n);
	}

	public void addDelayedCommand(int tag, int index, int duration, int amplitude, int period, int priority) {
		Node n = new Node(this.idGen.nextId(), (byte) 16);
		n.width = tag;
		n.height = index;
		// updateSpawnQueues and drawNode read this array as {sheet, first digit frame, value}.
		n.data = new int[] { duration, amplitude, period };
		n.priority = priority;
		this.enqueueOutgoing(n);
	}

	public int addIconWithState(int align, int frameIdx, int frameCount, int x, int y, int id, int hostId, int frame, int controller, int slot) {
		Node n = new Node(this.idGen.nextId(), (byte) 11);
		n.priority = align;
		n.width = frameIdx;
		n.height = frameCount;
		n.left = (short) x;
		n.top = (short) y;
		n.layer = (byte) id;
		// Size comes from the frame; layer bits 1 and 8 move the node left by half or all of its
		// width, bits 2 and 32 up by half or all of its height. At x 100 with width 24 and bit 1,
		// left becomes 88.
		n.right = (short) this.tileSheets[frameIdx].getFrameHeight(frameCount);
		n.bottom = (short) this.tileSheets[n.width].getFrameWidth(n.height);
		if ((n.layer & 1) > 0) {
			n.left -= n.right / 2;
		} else if ((n.layer & 8) > 0) {
			n.left -= n.right;
		}

		if ((n.layer & 2) > 0) {
			n.top -= n.bottom / 2;
		} else if ((n.layer & 32) > 0) {
			n.top -= n.bottom;
		}

		// The frame argument lands in data[1], which updateTimers treats as the state, so a caller
		// starting a new icon passes 0.
		n.data = new int[] { hostId, frame, controller, slot };
		this.addNode(n);
		return n.id;
	}

	public int addTextBubble(String text, int left, int top, int offsetY, int align, int outlined, int anchorMode, int color, int borderColor,
			int priority) {
		return this.addStyledTextBubble(text, left, top, offsetY, align, outlined, anchorMode, color, borderColor, priority, Downloader.defaultFont);
	}

	public int addStyledTextBubble(String text, int x, int y, int offsetY, int align, int outlined, int anchorMode, int color, int borderColor,
			int priority, FontMetrics payload) {
		Node n = new Node(this.idGen.nextId(), (byte) 18);
		n.data = text;
		n.left = (short) x;
		n.top = (short) y;
		n.layer = (byte) align;
		n.extra = new int[] { outlined, anchorMode, color, borderColor, offsetY };
		// The font is kept only from script version 2, matching the version check when drawn.
		if (ScriptVm.getVersion() >= 2) {
			n.payload = payload;
		}

		n.priority = priority;
		this.addNode(n);
		return n.id;
	}

	public void setMainTile(int index) {
		this.mainItem.width = index;
	}

	public void shiftItem(int id, int tileIndex, int frame, int dx, int dy) {
		Node node = (Node) this.itemsById.get(new Integer(id));
		if (node != null) {
			node.width = tileIndex;
			node.height = frame;
			node.left += dx;
			node.top += dy;
		}
	}

	public void setItemText(int id, int value) {
		Node node = (Node) this.itemsById.get(new Integer(id));
		if (node != null) {
			node.data = String.valueOf(value);
		}
	}

	/**
	 * The id must exist: unlike shiftItem this method has no null check.
	 */
	public void setItemPosition(int id, short left, short top) {
		Node node = (Node) this.itemsById.get(new Integer(id));
		node.left = left;
		node.top = top;
	}

	public void setItemProgress(int id, int current, int total) {
		Node node = (Node) this.itemsById.get(new Integer(id));
		if (node != null && total > 0 && current <= total) {
			// The ratio is worked in long to avoid overflow; 3 of 4 gives 7500. Calls with a total
			// of 0 or less, or current above total, are ignored.
			node.height = (int) ((long) current * 10000L / total);
		}

	}

	public void recordSize(int key, int startTime, int duration) {
		this.putIntCache(key, startTime, duration);
	}

	public void setSubTile(int index) {
		this.subItem.width = index;
	}

	public void fillArray(int[] result, int index) {
		for (int i = 0; i < result.length; ++i) {
			result[i] = index;
		}

	}

	/**
	 * The dirty flag is left as it is, and mainItem and subItem are still drawn by drawOverlays.
	 */
	public void clearItems() {
		this.itemsList.removeAllElements();
		this.itemsById.clear();
	}

	public void clearMessages() {
		this.messageList.removeAllElements();
	}

	public IndexedMap getMainHistory() {
		return (IndexedMap) this.mainItem.attachment;
	}

	public int[] getItemBounds(int id) {
		Node nd = (Node) this.itemsById.get(new Integer(id));
		// All -1 when the id is unknown or its sheet or frame is out of range.
		int[] out = new int[] { -1, -1, -1, -1 };
		if (nd != null && nd.width < this.tileSheets.length && nd.height < this.tileSheets[nd.width].getSourceHeight()) {
			out[0] = nd.left;
			out[1] = nd.top;
			// Entries 2 and 3 hold the frame's getFrameHeight and getFrameWidth values, and y is
			// raised by the height of each panel that has lines.
			out[2] = this.tileSheets[nd.width].getFrameHeight(nd.height);
			out[3] = this.tileSheets[nd.width].getFrameWidth(nd.height);
			Node mainPanel = (Node) this.itemsById.get(new Integer(this.mainPanelId));
			Node subPanel = (Node) this.itemsById.get(new Integer(this.subPanelId));
			if (mainPanel != null && ((Vector) mainPanel.data).size() > 0) {
				out[1] -= mainPanel.bottom;
			}

			if (subPanel != null && ((Vector) subPanel.data).size() > 0) {
				out[1] -= subPanel.bottom;
			}
		}

		return out;
	}

	@Override
	public void remove(String key) {
		this.attributes.remove(key);
	}

	public IndexedMap getSubHistory() {
		return (IndexedMap) this.subItem.attachment;
	}

	public boolean hitTest(int x, int y, int[] bounds) {
		return GameUtil.pointInRect(bounds[0], bounds[1], bounds[2], bounds[3], x, y);
	}

	@Override
	public Object get(String key) {
		return this.attributes.get(key);
	}

	/**
	 * Text is dropped when the main filter level is at or above the given level, and also when the
	 * same text is already among the panel's lines.
	 */
	public void appendTextToMain(int nodeId, String text, int color, int level) {
		if (GameState.instance.getMainFilterLevel() >= level) {
			return;
		}

		this.mainItem = (Node) this.itemsById.get(new Integer(nodeId));
		Vector lines = (Vector) this.mainItem.data;
		int count = lines.size();

		for (int i = 0; i < count; ++i) {
			if (text.equals(lines.elementAt(i))) {
				return;
			}
		}

		// A kind 12 ticker takes the text as one line; any other main panel passes it to the sub
		// panel as wrapped lines.
		if (this.mainItem.kind == 12) {
			// Restarting the clock on an empty ticker makes the new line enter from the right
			// edge.
			if (((Vector) this.mainItem.data).size() == 0) {
				this.mainItem.endTime = this.frameCounter;
			}

			// The key keeps the color in its high 32 bits above a sequence id: id 5 with color
			// 0xFF0000 gives 0xFF000000000005.
			Long key = new Long(sharedIdGen.nextId() | (long) color << 32);
			((IndexedMap) this.mainItem.attachment).put(key, text);
			((Vector) this.mainItem.payload).addElement(key);
			((Vector) this.mainItem.data).addElement(text);
			((Vector) this.mainItem.extra).addElement(new Integer(color));
		} else {
			Long key = new Long(sharedIdGen.nextId() | (long) color << 32);
			((IndexedMap) this.subItem.attachment).put(key, text);

			// Each wrapped line is laid out once here, and every line of the message gets the same
			// color and key.
			String[] lineArray = GameUtil.splitText(text, this.subItem.right, Downloader.defaultFont);
			Vector[] lineVectors = new Vector[lineArray.length];
			for (int i = 0; i < lineVectors.length; ++i) {
				lineVectors[i] = GameUtil.layoutText(lineArray[i], 100000, Downloader.defaultFont, true);
			}

			for (int i = 0; i < lineArray.length; ++i) {
				((Vector) this.subItem.data).addElement(lineVectors[i]);
				((Vector) this.subItem.extra).addElement(new Integer(color));
				((Vector) this.subItem.payload).addElement(key);
			}

			this.subItem.endTime = this.frameCounter;
		}

		// The main panel then sits above the sub panel when the sub panel has lines, else level
		// with its bottom.
		if (((Vector) this.subItem.data).size() > 0) {
			this.mainItem.top = (short) (this.subItem.top - this.mainItem.bottom);
		} else {
			this.mainItem.top = (short) (this.subItem.top + this.subItem.bottom - this.mainItem.bottom);
		}

	}

	@Override
	public void put(String key, Object value) {
		this.attributes.put(key, value);
	}

	public void appendTextToSub(int nodeId, String text, int color, int level) {
		if (GameState.instance.getSubFilterLevel() >= level) {
			return;
		} else {
			// The node with this id becomes the sub panel, and its own history map is used.
			this.subItem = (Node) this.itemsById.get(new Integer(nodeId));
			Long id = new Long(sharedIdGen.nextId() | (long) color << 32);
			((IndexedMap) this.subItem.attachment).put(id, text);

			// The text is wrapped to the panel width; each line stores the shared key so the lines
			// can be traced back to one message.
			String[] lineArray = GameUtil.splitText(text, this.subItem.right, Downloader.defaultFont);
			Vector[] lineVectors = new Vector[lineArray.length];

			int i;
			for (i = 0; i < lineVectors.length; ++i) {
				lineVectors[i] = GameUtil.layoutText(lineArray[i], 100000, Downloader.defaultFont, true);
			}

			for (i = 0; i < lineArray.length; ++i) {
				((Vector) this.subItem.data).addElement(lineVectors[i]);
				((Vector) this.subItem.extra).addElement(new Integer(color));
				((Vector) this.subItem.payload).addElement(id);
			}

			this.subItem.endTime = this.frameCounter;
			// The main panel is put directly above the sub panel.
			this.mainItem.top = (short) (this.subItem.top - this.mainItem.bottom);
		}
	}

	public int addTileSheet(TileSet tileSheet) {
		TileSet[] newSheets = new TileSet[this.tileSheets.length + 1];
		System.arraycopy(this.tileSheets, 0, newSheets, 0, this.tileSheets.length);
		newSheets[this.tileSheets.length] = tileSheet;
		this.tileSheets = newSheets;
		// The returned index is the sheet id that nodes use in width.
		return this.tileSheets.length - 1;
	}

	/**
	 * Appends a template to a group from createGroup; an unknown group id fails at chunk.chunks.
	 * Negative field values are later read as slots in the arrays given to instantiateGroup and
	 * updateGroup.
	 */
	public void addFrameToGroup(int groupId, byte kind, int priority, byte opacity, byte layer, short left, short top, short right, short bottom,
			int width, int height, Object dataVal, Object extraVal, int actTimeVal, int lastTimeVal) {
		ChunkSlot chunk = (ChunkSlot) this.groups.get(new Integer(groupId));
		Node gh = new Node(-1, kind);
		gh.priority = priority;
		gh.opacity = opacity;
		gh.layer = layer;
		gh.left = left;
		gh.top = top;
		gh.right = right;
		gh.bottom = bottom;
		gh.width = width;
		gh.height = height;
		gh.data = dataVal;
		gh.extra = extraVal;
		gh.startTime = actTimeVal;
		gh.endTime = lastTimeVal;
		// The array is copied one element larger for each added template.
		Node[] frames = chunk.chunks;
		Node[] newFrames = new Node[frames.length + 1];
		System.arraycopy(frames, 0, newFrames, 0, frames.length);
		newFrames[chunk.chunks.length] = gh;
		chunk.chunks = newFrames;
	}

	/**
	 * Adds a touch region; anchor bits move the top-left corner back by half or all of the size.
	 * Anchor 33 moves x by half the width and y by the full height, and values not listed move
	 * nothing.
	 */
	public void addLabelLayout(int tag, int x, int y, int width, int height, boolean useClip, int flags, int anchor) {
		TextBlock block = new TextBlock();
		block.tag = tag;
		block.useClip = useClip;
		block.enabled = true;
		block.flags = flags;
		switch (anchor) {
		case 1:
			x -= width / 2;
			break;
		case 2:
			y -= height / 2;
			break;
		case 3:
			x -= width / 2;
			y -= height / 2;
			break;
		case 6:
			y -= height / 2;
			break;
		case 8:
			x -= width;
			break;
		case 10:
			x -= width;
			y -= height / 2;
			break;
		case 17:
			x -= width / 2;
			break;
		case 24:
			x -= width;
			break;
		case 32:
			y -= height;
			break;
		case 33:
			x -= width / 2;
			y -= height;
			break;
		case 36:
			y -= height;
			break;
		case 40:
			x -= width;
			y -= height;
		}

		block.x = x;
		block.y = y;
		block.width = width;
		block.height = height;
		this.messageList.addElement(block);
	}

	public void releaseTileSheet(int index) {
		this.tileSheets[index] = null;
	}

	public void removeItem(int index) {
		this.removeItemById(index);
	}

	public int createGroup() {
		ChunkSlot chunk = new ChunkSlot();
		// Group ids come from keyGen, a sequence apart from item ids, and are stored in usedCount.
		chunk.usedCount = this.keyGen.nextId();
		this.groups.put(new Integer(chunk.usedCount), chunk);
		return chunk.usedCount;
	}

	public void removeLabels(int tag) {
		int count = this.messageList.size();
		Vector temp = new Vector();

		for (int i = 0; i < count; ++i) {
			TextBlock block = (TextBlock) this.messageList.elementAt(i);
			if (block.tag != tag) {
				temp.addElement(block);
			}
		}

		// The list is replaced by a new one holding the other blocks.
		this.messageList = temp;
	}

	/**
	 * Makes one node per template, each keeping its template in next and the group id in index,
	 * and returns the id of the first one or -1 for an empty group. updateGroup and removeGroup
	 * treat the group's nodes as the id range that starts at this id, one id per template.
	 */
	public int instantiateGroup(int groupId, short dx, short dy, int[] values, Object[] objects) {
		ChunkSlot chunk = (ChunkSlot) this.groups.get(new Integer(groupId));
		int count = chunk.chunks.length;
		int insertAt = -1;

		for (int i = 0; i < count; ++i) {
			Node t = chunk.chunks[i];
			Node n = new Node(this.idGen.nextId(), t.kind);
			n.index = chunk.usedCount;
			n.next = t;
			this.applyTemplate(n, dx, dy, values, objects);
			this.addNode(n);
			if (insertAt == -1) {
				insertAt = n.id;
			}
		}

		return insertAt;
	}

	public void removeTimer(int index) {
		this.removeCached(index);
	}

	/**
	 * The frame counter goes up before anything else, so nodes added this update compare against
	 * the new value; sorting comes before the mode work and the next paint.
	 */
	public void update() {
		++this.frameCounter;
		if (this.dirty) {
			this.sortByDepth();
			this.dirty = false;
		}

		switch (this.mode) {
		case 1:
			// Mode 1 reports command 15010 with no payload on each update.
			this.sendCommand(15010, null);
			break;
		case 2:
		default:
			break;
		case 3:
			this.updateTimers();
			this.updateSpawnQueues();
			this.refreshPositionLabel();
		}

	}

	public void setStatusLabel(int x, int y, int color, int outlineColor, int align, int priority) {
		this.statusItem.left = (short) x;
		this.statusItem.top = (short) y;
		this.statusItem.data = this.buildPositionText();
		// Width holds the text color, height the outline color, and layer the bits that kind 17
		// uses to keep the label inside the view.
		this.statusItem.width = color;
		this.statusItem.height = outlineColor;
		this.statusItem.layer = (byte) align;
		this.statusItem.priority = priority;
	}

	/**
	 * Outside mode 3 only the two text panels are drawn; they are drawn last and so lie over
	 * everything else.
	 */
	public void paint(CanvasPainter canvas, int minPriority, int maxPriority) {
		if (this.mode == 3) {
			this.draw(canvas, 0, minPriority, maxPriority);
			if (this.topItem != null) {
				this.drawNode(canvas, this.topItem, minPriority, maxPriority);
			}

			if (this.bottomItem != null) {
				this.drawNode(canvas, this.bottomItem, minPriority, maxPriority);
			}

			if (this.statusItem != null) {
				this.drawNode(canvas, this.statusItem, minPriority, maxPriority);
			}
		}

		this.drawOverlays(canvas, minPriority, maxPriority);
	}

	/**
	 * Disabled regions stay in the list but pickObjectAt skips them.
	 */
	public void setLabelsEnabled(int tag, boolean enabled) {
		int count = this.messageList.size();

		for (int i = 0; i < count; ++i) {
			TextBlock block = (TextBlock) this.messageList.elementAt(i);
			if (block.tag == tag) {
				block.enabled = enabled;
			}
		}

	}

	public void setMode(int panelMode) {
		this.mode = (byte) panelMode;
	}

	public void drawOverlays(CanvasPainter canvas, int min, int max) {
		this.drawNode(canvas, this.mainItem, min, max);
		this.drawNode(canvas, this.subItem, min, max);
	}

	/**
	 * The second argument is not read.
	 */
	public void draw(CanvasPainter canvas, int unused, int min, int max) {
		if (this.itemsList != null) {
			for (int i = 0; i < this.itemsList.size(); ++i) {
				Node node = (Node) this.itemsList.elementAt(i);
				this.drawNode(canvas, node, min, max);
				// A node that took itself out while drawn (a countdown at zero) leaves the next
				// node at i.
				if (i < this.itemsList.size() && this.itemsList.elementAt(i) != node) {
					--i;
				}
			}
		}

	}

	/**
	 * Gives the map name up to its first '|' (char code 124) followed by the player's tile
	 * position, 16 pixels per tile: "Town|x" at (40, 100) gives "Town(2,6)". Empty with no map
	 * loaded.
	 */
	public String buildPositionText() {
		TileMapLoader map = GameState.currentMap;
		if (map == null) {
			return "";
		} else {
			String name = map.name;
			int sep = name.indexOf(124);
			String area = sep >= 0 ? name.substring(0, sep) : name;
			int tileX = GameState.player.state.getPosX() / 16;
			int tileY = GameState.player.state.getPosY() / 16;
			return (new StringBuffer(area)).append("(").append(tileX).append(",").append(tileY).append(")").toString();
		}
	}

	/**
	 * 0 counts the sub panel's lines, any other value the main panel's.
	 */
	public int countItems(int which) {
		return which == 0 ? ((Vector) this.subItem.data).size() : ((Vector) this.mainItem.data).size();
	}

	public void setDynamicTile(int index) {
		int count = this.itemsList.size();

		for (int i = 0; i < count; ++i) {
			Node node = (Node) this.itemsList.elementAt(i);
			// Every kind 10 node gets the new sheet.
			if (node.kind == 10) {
				node.width = index;
			}
		}

	}

	public int getTotalHeight() {
		return this.subItem == null ? this.panelBaseY : this.panelBaseY + this.subItem.bottom;
	}

	public int addFilledRect(int priority, int index, int left, int top, int right, int bottom) {
		Node n = new Node(this.idGen.nextId(), (byte) 19);
		n.priority = priority;
		n.width = index;
		n.left = (short) left;
		n.top = (short) top;
		n.right = (short) right;
		n.bottom = (short) bottom;
		this.addNode(n);
		return n.id;
	}

	public int addRepeatingFrames(int kind, int keyIndex, int majDir, int minDir, int width, int fQty, int frameWidth, int[] frameBases) {
		Node n = new Node(this.idGen.nextId(), (byte) 9);
		n.priority = kind;
		n.width = keyIndex;
		n.left = (short) majDir;
		n.top = (short) minDir;
		// Argument width becomes the opacity and fQty the layer for drawAnchored; frameWidth
		// becomes how many frames each step lasts.
		n.opacity = (byte) width;
		n.layer = (byte) fQty;
		n.height = frameWidth;
		// The frame list is copied, so later changes to the caller's array do not reach the node.
		int[] frameData = new int[frameBases.length];
		System.arraycopy(frameBases, 0, frameData, 0, frameBases.length);
		n.data = frameData;
		n.visible = true;
		// The first frame change comes once frameWidth frames have passed.
		n.endTime = this.frameCounter;
		this.addNode(n);
		return n.id;
	}

	/**
	 * Must run before any sendCommand: it loads the "game_panel" context, keeps its VM and then
	 * fires "game_init".
	 */
	public void initPanel() {
		Context2.load("game_panel", (byte) 1, true);
		this.panel = Context2.find("game_panel").getVm();
		Context2.runEvent("game_init");
	}

	public int addIconAt(int srcPriority, int dstPriority) {
		Node n = new Node(this.idGen.nextId(), (byte) 0);
		n.priority = srcPriority;
		// The second argument picks the effect registered in GameState.effects.
		n.width = dstPriority;
		this.addNode(n);
		return n.id;
	}

	public void updateGroup(int groupId, int firstId, short dx, short dy, int[] values, Object[] objects) {
		// Nodes are matched by the id range from instantiateGroup, and each one is refreshed from
		// its own template, so only nodes made by instantiateGroup belong in that range.
		int limit = ((ChunkSlot) this.groups.get(new Integer(groupId))).chunks.length + firstId;
		int count = this.itemsList.size();

		for (int i = 0; i < count; ++i) {
			Node node = (Node) this.itemsList.elementAt(i);
			int id = node.id;
			if (id >= firstId && id < limit) {
				// The list is not marked dirty here, so a changed priority takes effect at the
				// next add or remove.
				this.applyTemplate(node, dx, dy, values, objects);
			}
		}
	}

	public int addLineSegment(int adj, int left, int depth, int top, int opacity, int layer) {
		Node n = new Node(this.idGen.nextId(), (byte) 3);
		n.priority = adj;
		n.width = left;
		n.left = (short) depth;
		n.top = (short) top;
		n.right = (short) opacity;
		n.bottom = (short) layer;
		this.addNode(n);
		return n.id;
	}

	public int addNumberItem(int priority, int tileIndex, int frame, int left, int top, int align, int timerKey, int commandArg) {
		Node n = new Node(this.idGen.nextId(), (byte) 14);
		n.priority = priority;
		n.width = tileIndex;
		n.height = frame;
		n.left = (short) left;
		n.top = (short) top;
		n.layer = (byte) align;
		n.data = new Integer(timerKey);
		n.extra = new int[] { commandArg };
		this.addNode(n);
		return n.id;
	}

	public int addLineFill(int stepPriority, int priorityStep, int mapIndex, int left, int top, int right) {
		Node n = new Node(this.idGen.nextId(), (byte) 4);
		n.priority = stepPriority;
		n.width = priorityStep;
		n.left = (short) mapIndex;
		n.top = (short) left;
		n.right = (short) top;
		n.bottom = (short) right;
		this.addNode(n);
		return n.id;
	}

	public void removeGroup(int groupId, int firstKind) {
		ChunkSlot chunk = (ChunkSlot) this.groups.get(new Integer(groupId));
		int limit = chunk.chunks.length + firstKind;

		// Walks backward so removals do not shift entries still to be checked.
		for (int i = this.itemsList.size() - 1; i >= 0; --i) {
			int id = ((Node) this.itemsList.elementAt(i)).id;
			if (id >= firstKind && id < limit) {
				this.itemsById.remove(new Integer(id));
				this.itemsList.removeElementAt(i);
			}
		}

		this.dirty = true;
	}

	public int addTextDefault(int x, int y, int width, int height, int priority, int state, int tileIndex) {
		// Kind 12 makes the main panel a ticker scrolling one line at a time.
		return this.addSprite(x, y, width, height, priority, state, tileIndex, (byte) 12);
	}

	/**
	 * Removes the group's nodes and then its templates; the group itself stays and can be filled
	 * again with addFrameToGroup.
	 */
	public void clearGroup(int groupId, int firstKind) {
		this.removeGroup(groupId, firstKind);
		((ChunkSlot) this.groups.get(new Integer(groupId))).chunks = new Node[0];
	}
}
