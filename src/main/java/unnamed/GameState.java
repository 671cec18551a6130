/*
 * Holds the shared game world: the current map and its renderer, the player, and a registry of
 * units kept in three structures in step (the objects vector, objectsByPos keyed by makeLongKey of
 * getVersion and getCount, and objectsById keyed by getIndex), plus effects, sprites and units
 * waiting for removal. Almost all state is static, so every caller shares one world; the
 * constructor only loads the "game_world" script context and builds the panel. setStartPosition
 * must be called and loader and player must be set before loadWorld swaps in a map. Each frame,
 * tick advances all units and effects, and render draws from the camera position computed in
 * computeView. Incoming packets reach handleCurrentPacket, which routes them by type.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Apart from the attribute table and the two filter levels, every field is static, so a second
 * instance shares the world with the first and replaces instance.
 */
public class GameState implements AttributeMap {
    /**
     * Camera top-left from updateObjects, clamped to the map and kept in short range; tick passes
     * it to the view.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Camera position from computeView, using the interpolated player position; render and
     * panel.draw use it.
     */
    public static int drawX;
    public static int drawY;
    /**
     * Dereferenced without a null check by loadWorld, clearTransient, removeObject, detachCurrent,
     * hasTarget and getDistance, so it must be set before they run.
     */
    public static AutoTargetUnit player;
    public static GameState instance;
    public static SceneRenderer panel;
    /**
     * Script VM of the "game_world" context; sendCommand locks on it while building a call.
     */
    public ScriptVm network;
    public static byte[] buffer;
    /**
     * Looked up with Integer keys by isCached, which needs it non-null.
     */
    public static IndexedMap cache;

    /**
     * Per-instance store behind the AttributeMap methods; unlike the world state it is not static.
     */
    private Hashtable attributes = new Hashtable();


    public static boolean repaintPending;
    public static boolean paused = true;
    /**
     * Read once by loadWorld and then set to null, so each map load needs a new loader.
     */
    public static MapConfig loader;
    public static TileMapLoader currentMap;
    public static MapRenderer view;
    /**
     * loadWorld uses only the low four bits, so 18 selects map 2.
     */
    public static int mapIndex;
    public static int startX;
    public static int startY;
    /**
     * Packets of types 193 to 195 are queued here by handleCurrentPacket without being read.
     */
    public static Vector pendingCommands = new Vector();
    public static int counter = 0;
    /**
     * IconItems keyed by their id; spawning one with an id already present replaces the old entry.
     */
    public static Hashtable effects = new Hashtable();
    public static Vector sprites = new Vector();
    public static Vector objects = new Vector();
    /**
     * Units waiting until isIdle is true; removeFinished removes them from the world and replaces
     * this vector each frame.
     */
    public static Vector deferredObjects = new Vector();
    /**
     * Units ticked every frame and dropped once their active flag is false.
     */
    public static Vector tickObjects = new Vector();
    /**
     * One entry per (getVersion, getCount) pair, so a second unit with the same pair overwrites
     * the first here while both stay in objects.
     */
    public static Hashtable objectsByPos = new Hashtable();
    public static Hashtable objectsById = new Hashtable();
    /**
     * Edge rectangles cached by getClipBounds; loadWorld clears them so they are rebuilt for the
     * new map size.
     */
    public static int[][] bounds = null;
    public static int currentMapId = -1;
    public static int spawnPoint = -1;
    public static Hashtable team = new Hashtable();
    public static Vector projectiles = new Vector();
    // Length of the step MoveState looks ahead along a heading to pick a facing; only its
    // direction matters.
    public static int timeScale = 100;
    public int mainFilterLevel;
    public int subFilterLevel;

    /**
     * instance is set first so code reached during context loading can already see it; the VM is
     * shared with GameCore before the panel is created.
     */
    public GameState() {
        instance = this;

        Context2.load("game_world", (byte) 0, true);
        ScriptVm vm = Context2.find("game_world").getVm();
        this.network = vm;
        GameCore.setVm(vm);
        panel = new SceneRenderer();
        panel.initPanel();
    }

    /**
     * Picks the map edge rectangle for mode 0 to 3 and derives a start distance from it, clamps
     * that into 0..attr, then passes it through the view's two cost passes. A mode outside 0 to 3
     * has no rectangle, so the distance starts at 0.
     */
    public static int clipRect(int sx, int sy, int dx, int dy, int mode, int attr, int limit, int hit) {
        int bestHit;
        int distance;
        int clipLimit;
        int[] bounds = getClipBounds(mode);
        if (bounds != null) {
            // A cost of zero or less against the edge rectangle makes the distance be recomputed
            // from (limit, hit) instead of taken as attr.
            if (GameUtil.computeMinCost(bounds[0], bounds[1], bounds[2], bounds[3], sx, sy, dx, dy, mode) <= 0) {
                distance = GameUtil.computeMinCost(bounds[0], bounds[1], bounds[2], bounds[3], limit, hit, dx, dy, mode);
                clipLimit = attr;
            } else {
                clipLimit = attr;
                distance = attr;
            }
        } else {
            clipLimit = attr;
            distance = 0;
        }

        // Clamps into 0..attr: with attr 50, a distance of 70 becomes 50 and -5 becomes 0.
        if (distance > attr) {
            distance = clipLimit;
        } else if (distance < 0) {
            distance = 0;
        }

        bestHit = view.computeMinCost(sx, sy, dx, dy, mode, attr, limit, hit, distance);
        // The object pass takes the tile pass result as its input and returns the final value.
        bestHit = view.computeObjectCost(sx, sy, dx, dy, mode, attr, limit, hit, bestHit);
        return bestHit;
    }

    // Lazily builds the four map edge rectangles as {x, y, width, height}.
    private static int[] getClipBounds(int mode) {
        if (bounds == null) {
            // Each row is first written as two corners; the loop below turns the second corner
            // into width and height. For row 0, width becomes 536870911 - (-536870912) =
            // 1073741823.
            bounds = new int[][]{
                    new int[]{-536870912, currentMap.height - 1, 536870911, 536870911},
                    new int[]{currentMap.width - 1, -536870912, 536870911, 536870911},
                    new int[]{-536870912, -536870912, 0, 536870911},
                    new int[]{-536870912, -536870912, 536870911, 0}
            };

            for (int i = 0; i < bounds.length; ++i) {
                bounds[i][2] -= bounds[i][0];
                bounds[i][3] -= bounds[i][1];
            }
        }

        // The rectangles are built even for an invalid mode, which then gets null.
        return mode != 0 && mode != 1 && mode != 2 && mode != 3 ? null : bounds[mode];
    }

    /**
     * Stores values that only take effect at the next loadWorld; zoneId becomes the player's home
     * Y there.
     */
    public static void setStartPosition(int mapId, int zoneId, int startX, int startY) {
        mapIndex = mapId;
        spawnPoint = zoneId;
        GameState.startX = startX;
        GameState.startY = startY;
    }

    /**
     * Leaves view and player null, so isReady returns false until a new world is loaded.
     */
    public static void reset() {
        cache = null;
        loader = null;
        currentMapId = -1;
        currentMap = null;
        view = null;
        player = null;
        objectsByPos.clear();
        objectsById.clear();
        objects.removeAllElements();
        deferredObjects.removeAllElements();
        tickObjects.removeAllElements();
        effects.clear();
        sprites.removeAllElements();
        GameUtil.pendingPackets.clear();
        instance = null;
    }

    public static void loadWorld() {
        try {
            // Clearing view first makes isReady false and render skip drawing while the map is
            // swapped.
            view = null;
            // Runs while currentMap is still the old map, so the type 3 and 5 units removed are
            // those whose ids match the old map.
            clearTransient();
            if (GameCanvas.loadMode == 1) {
                Features.reset();
            }

            currentMap = loader.getMap(mapIndex & 15);
            view = new MapRenderer(currentMap);
            loader = null;
            currentMap.owner = null;
            player.reset();
            // Home X is taken from the map's version and home Y from spawnPoint.
            player.state.setHomeX(currentMap.version);
            player.state.setHomeY(spawnPoint);
            player.clearTarget();
            player.state.setPosition(startX, startY);
            bounds = null;
            ChannelPoller.refreshCurrent();
            panel.mode = 1;
            // Tells the "game_panel" context, code 20, that the new world is ready.
            notifyByName(20, null, "game_panel", "GameNotify");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Drops the units tied to the map being left. Type 1 players are kept and made visible only if
     * paused. Type 3 and 5 units are dropped when their count shifted right by 12 equals the map
     * version: a count of 0x3005 gives 3 and matches map version 3. All other types stay.
     */
    public static void clearTransient() {
        Vector removeList = new Vector();

        for (int i = 0; i < objects.size(); ++i) {
            Unit object = (Unit) objects.elementAt(i);
            byte type = object.getVersion();
            int id = object.getCount();
            if (type == 1) {
                if (((NetPlayer) object).paused) {
                    object.visible = true;
                } else {
                    removeList.addElement(object);
                }
            } else if (type == 3 || type == 5) {
                TileMapLoader map = currentMap;
                if (map != null && map.version == id >> 12) {
                    removeList.addElement(object);
                }
            }
        }

        // Removal happens in a second pass because removeObject shrinks objects, which would skip
        // elements in the scan above.
        for (int i = 0; i < removeList.size(); ++i) {
            removeObject((Unit) removeList.elementAt(i), false, false);
        }

        sprites.removeAllElements();
        effects.clear();
        player.clearTarget();
    }

    /**
     * A null unit is ignored; others stay queued until removeFinished finds them idle.
     */
    public static void addDeferred(Unit unit) {
        if (unit != null) {
            deferredObjects.addElement(unit);
        }
    }

    /**
     * finish and rewind let the reader start at the first byte, and clearing handled marks it as
     * not yet processed.
     */
    public static void queueMessage(PacketBuffer q) {
        q.finish();
        q.rewind();
        q.handled = false;
        Downloader.inbox.addElement(q);
    }

    /**
     * All three registries must be updated together; removeObject undoes each one.
     */
    public static void addObject(Unit unit) {
        objects.addElement(unit);
        objectsByPos.put(GameUtil.makeLongKey(unit.getVersion(), unit.getCount()), unit);
        objectsById.put(new Integer(unit.getIndex()), unit);
    }

    /**
     * Cuts the unit out of its leader and followers, drops it from all registries, and clears the
     * player's target if it pointed at it. With checkStale false the position key is always
     * removed.
     */
    public static void removeObject(Unit obj, boolean detach, boolean checkStale) {
        if (obj != null) {
            Unit parent = obj.leader;
            if (parent != null) {
                parent.removeFollower(obj);
            }

            obj.clearFollowers();
            if (checkStale) {
                // The position key is kept while two objects still share obj's key.
                int size = objects.size();
                boolean dup = false;
                boolean remove = true;

                // The scan covers the pairs in objects that hold obj's key, and runs while obj is
                // still in the vector.
                for (int i = 0; i < size && !dup; ++i) {
                    Unit a = (Unit) objects.elementAt(i);

                    for (int j = i + 1; j < size; ++j) {
                        Unit b = (Unit) objects.elementAt(j);
                        // A pair matches when a holds obj's key and b holds the same key as a. For
                        // example, with two units holding (1, 5) in objects the entry stays, and
                        // with obj alone holding it the entry is removed.
                        if (a.getVersion() == obj.getVersion() && a.getCount() == obj.getCount()
                                && a.getVersion() == b.getVersion() && a.getCount() == b.getCount()) {
                            remove = false;
                            dup = true;
                            break;
                        }
                    }
                }

                if (remove) {
                    objectsByPos.remove(GameUtil.makeLongKey(obj.getVersion(), obj.getCount()));
                }
            } else {
                objectsByPos.remove(GameUtil.makeLongKey(obj.getVersion(), obj.getCount()));
            }

            // removeElement drops only the first matching entry of the vector.
            objects.removeElement(obj);
            objectsById.remove(new Integer(obj.getIndex()));
            if (player.target == obj) {
                player.clearTarget();
            }

            // Called last, after the unit is no longer reachable through any registry.
            obj.loadFeatures();
        }
    }

    /**
     * Sorts deferred units into idle and still busy, removes the idle ones with the duplicate-key
     * check, and keeps only the busy ones for the next frame. The two passes keep removals from
     * disturbing the scan.
     */
    public static void removeFinished() {
        int size = deferredObjects.size();
        Vector done = new Vector();
        Vector active = new Vector();

        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) deferredObjects.elementAt(i);
            if (unit.isIdle()) {
                done.addElement(unit);
            } else {
                active.addElement(unit);
            }
        }

        size = done.size();

        for (int i = 0; i < size; ++i) {
            Unit obj = (Unit) done.elementAt(i);
            removeObject(obj, false, true);
        }

        deferredObjects = active;
    }

    /**
     * Selection sort over type 1 players only: each player slot receives the largest lastSeen
     * among later players, and other units keep their slots. For lastSeen [3, npc, 7, 5], i=0
     * swaps in 7, giving [7, npc, 3, 5], and i=2 swaps 5 and 3, giving [7, npc, 5, 3].
     */
    public static void sortObjects() {
        for (int i = 0; i < objects.size() - 1; ++i) {
            Unit unit = (Unit) objects.elementAt(i);
            if (unit.getVersion() == 1) {
                NetPlayer cur = (NetPlayer) unit;

                for (int j = i + 1; j < objects.size(); ++j) {
                    Unit other = (Unit) objects.elementAt(j);
                    if (other.getVersion() == 1) {
                        NetPlayer opl = (NetPlayer) other;
                        if (opl.lastSeen > cur.lastSeen) {
                            objects.setElementAt(opl, i);
                            objects.setElementAt(cur, j);
                            cur = opl;
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes the packet GameCanvas holds as current by its type; types not listed are ignored.
     */
    public void handleCurrentPacket() {
        PacketBuffer q = GameCanvas.instance.currentPacket;
        switch (q.type) {
            case -1:
                // For an error packet the leading int and short are skipped so the message string
                // can be read.
                q.readInt();
                q.readShort();
                String error = q.readString();
                System.out.println("Unhandled Error found by GameWorld java: " + error);
                break;
            case 104:
                // Rewinds so the dump covers the whole buffer, printed byte by byte in hex.
                q.rewind();
                System.out.println("length=" + q.data.length);

                int i;
                for (i = 0; i < q.data.length; ++i) {
                    System.out.print("0x" + Integer.toHexString(q.data[i] & 255));
                    System.out.print(",");
                }

                System.out.println();
                break;
            // Which handler serves which of these types the code does not show; this pairing is
            // this project's own.
            case 114:
                GameUtil.handleRangeEvent(q);
                break;
            case 115:
                GameUtil.handleUnitDataEvent(q);
                break;
            case 134:
                GameUtil.handleStartPosition(q);
                break;
            case 136:
                GameUtil.handleStatusEvent(q);
                break;
            case 186:
                // Types 186 and 297 share one handler and differ only in the flag passed.
                GameUtil.handleMoveEvent(q, false);
                break;
            case 187:
                GameUtil.handlePlayerRemoved(q);
                break;
            case 189:
                GameCanvas.messages.handlePacket(q);
                break;
            case 190:
                GameCanvas.messages.refresh(true);
                break;
            case 193:
            case 194:
            case 195:
                pendingCommands.addElement(q);
                break;
            case 297:
                GameUtil.handleMoveEvent(q, true);
                break;
            case 336:
                GameUtil.handleUnitDespawn(q);
                break;
            case 2382:
                ResourceAsyncLoader.packetQueue.addElement(q);
                break;
            case 3287:
                ChannelPoller.onPacket(q);
        }

    }

    /**
     * The casts in these typed lookups throw ClassCastException if the unit found is of another
     * class; a missing entry gives null.
     */
    public static NetPlayer getPlayerById(int id) {
        return (NetPlayer) getById(id);
    }

    public static NetPlayer getPlayer(int id) {
        return (NetPlayer) getByKey(1, id);
    }

    public static NpcActor getSpriteById(int id) {
        return (NpcActor) getById(id);
    }

    public static NpcActor getSubtype(byte type, int id) {
        return (NpcActor) getByKey(type, id);
    }

    public static Unit getById(int id) {
        return (Unit) objectsById.get(new Integer(id));
    }

    public static Unit getByKey(int type, int id) {
        return (Unit) objectsByPos.get(GameUtil.makeLongKey(type, id));
    }

    /**
     * Looks the unit up by index; a missing id gives null, which removeObject ignores.
     */
    public void removeById(int type, int id, boolean detach) {
        removeObject(getById(id), detach, false);
    }

    /**
     * names holds context names, one per line. Names with no context are skipped, and the result is
     * always null.
     */
    public static Object notifyByName(int code, Object arg, String names, String event) {
        return notifyListeners(code, arg, GameUtil.splitLines(names), event);
    }

    /**
     * Each context found by name receives the event with arguments {Integer code, arg}.
     */
    public static Object notifyListeners(int code, Object arg, String[] names, String event) {
        for (int i = 0; i < names.length; ++i) {
            Context2 con = Context2.find(names[i]);
            if (con != null) {
                con.dispatch(event, new Object[]{new Integer(code), arg});
            }
        }

        return null;
    }

    public int[] getViewOffset() {
        return view != null ? view.getMinimapSize() : new int[]{0, 0};
    }

    /**
     * Counts entries in the panel's main item data vector, or 0 when there is no panel or no data.
     */
    public int getCount() {
        if (panel == null) {
            return 0;
        }
        Vector players = (Vector) panel.mainItem.data;
        if (players == null) {
            return 0;
        } else {
            return players.size();
        }
    }

    public int getCountTwo() {
        if (panel == null) {
            return 0;
        }
        Vector entries = (Vector) panel.subItem.data;
        if (entries == null) {
            return 0;
        } else {
            return entries.size();
        }
    }

    public String getText(int id, String text) {
        return GameCore.getText(id, text);
    }

    /**
     * Gives -1 when no core exists for the socket.
     */
    public int getNetStatus(int sock) {
        GameCore core = GameCore.get(sock, true);
        return core != null ? core.getStatus() : -1;
    }

    public int getMapId() {
        return currentMap != null ? currentMap.version : -1;
    }

    /**
     * Marks the view for redraw so the change to tile animation shows at once.
     */
    public void setDebug(boolean debug) {
        MapRenderer.animateTiles = debug;
        if (view != null) {
            view.needsRedraw = true;
        }

    }

    /**
     * Rebuilds the minimap so the new layer parameter takes effect at once.
     */
    public void setIndex(int index) {
        MapRenderer.layerParams[0] = index;
        if (view != null) {
            view.buildMinimap();
        }

    }

    public void setOption(int option) {
        GameCanvas.option = option;
    }

    public void sendPos(int id, int x, int y) {
        GameCore.sendPos(id, x, y);
    }

    public void sendInt(int id, int cmd, int value) {
        GameCore.sendInt(id, cmd, value);
    }

    /**
     * Reports 1 on success and -1 after printing any exception.
     */
    public int sendBytesRet(int id, byte[] bytes) {
        try {
            GameCore.sendData(id, bytes);
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public int sendBytes(int id, int cmd, int cmd2, int startPos, byte[] data) {
        try {
            GameCore.sendBytes(id, cmd, cmd2, startPos, data);
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public void closeNet() {
        GameCore.closeAll();
    }

    /**
     * The id is narrowed to a byte, so 300 is stored as 44.
     */
    public void setByte(int soc, int id) {
        GameCore core = GameCore.get(soc, true);
        if (core != null) {
            core.setStatus((byte) id);
        }
    }

    public void setFlag(boolean flag) {
        MapRenderer.showMinimap = flag;
    }

    public void setStart(int mapId, int zoneId, int startX, int startY) {
        setStartPosition(mapId, zoneId, startX, startY);
    }

    public void setPaused(boolean pause) {
        paused = pause;
    }

    public void setRepaint(boolean repaint) {
        repaintPending = repaint;
    }

    public boolean isCached(int id) {
        return cache.get(new Integer(id)) != null;
    }

    @Override
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }


    /**
     * True only once a world is loaded: the context is active and both view and player exist.
     */
    public boolean isReady() {
        return Context2.isActive(true) && view != null && player != null;
    }

    /**
     * Centres the camera on the player, then clamps it to 0..map size minus frame size. With map
     * width 1000 and frame 240, player x 100 gives 0 and x 950 gives 760. If the map is narrower
     * than the frame, the negative difference is halved so the map sits centred: width 200 gives
     * -20.
     */
    public static void updateObjects() {
        if (player != null && currentMap != null) {
            scrollX = (short) (player.state.getPosX() - GameCanvas.frameWidth / 2);
            scrollY = (short) (player.state.getPosY() - GameCanvas.frameHeight / 2);
            if (scrollX < 0) {
                scrollX = 0;
            }

            if (scrollY < 0) {
                scrollY = 0;
            }

            // Masking to 16 bits and casting to short keeps a negative difference negative: -40
            // stays -40.
            short showWidth = (short) (currentMap.width - GameCanvas.frameWidth & '\uffff');
            short showHeight = (short) (currentMap.height - GameCanvas.frameHeight & '\uffff');
            if (scrollX > showWidth) {
                scrollX = showWidth;
            }

            if (scrollY > showHeight) {
                scrollY = showHeight;
            }

            if (showWidth < 0) {
                // The shift rounds toward negative infinity, so -41 gives -21, while computeView
                // divides and gets -20.
                scrollX = (short) (showWidth >> 1);
            }

            if (showHeight < 0) {
                scrollY = (short) (showHeight >> 1);
            }

        }
    }

    /**
     * Does the same as updateObjects, using draw coordinates and writing drawX and drawY. Without a
     * player or map it falls back to the scroll position.
     */
    public static void computeView() {
        if (player != null && currentMap != null) {
            short scrollC = (short) (player.state.getInterpX() - GameCanvas.frameWidth / 2);
            short scrollD = (short) (player.state.getInterpY() - GameCanvas.frameHeight / 2);
            if (scrollC < 0) {
                scrollC = 0;
            }

            if (scrollD < 0) {
                scrollD = 0;
            }

            short showWidth = (short) (currentMap.width - GameCanvas.frameWidth & '\uffff');
            short showHeight = (short) (currentMap.height - GameCanvas.frameHeight & '\uffff');
            if (scrollC > showWidth) {
                scrollC = showWidth;
            }

            if (scrollD > showHeight) {
                scrollD = showHeight;
            }

            if (showWidth < 0) {
                scrollC = (short) (showWidth / 2);
            }

            if (showHeight < 0) {
                scrollD = (short) (showHeight / 2);
            }

            drawX = scrollC;
            drawY = scrollD;
        } else {
            drawX = scrollX;
            drawY = scrollY;
        }

    }

    /**
     * Locks both this object and the VM, registers this object and args as VM objects, and calls
     * the script function "GameCommand" with their handles and the opcode.
     */
    public synchronized void sendCommand(int opcode, Object args) {
        synchronized (network) {
            ScriptVm vm = network;
            int[] params = new int[]{vm.addObject(this), opcode, vm.addObject(args)};
            vm.callByName("GameCommand", params);
        }
    }

    /**
     * Creates an effect on the unit and registers it by id; gives null for a null unit or when
     * creation fails.
     */
    public IconItem spawnFor(Unit actor, int effectId) {
        if (actor == null) {
            return null;
        } else {
            IconItem icon = IconItem.create(actor, effectId);
            if (icon != null) {
                effects.put(new Integer(icon.getId()), icon);
            }

            return icon;
        }
    }

    /**
     * Finds the unit by its (own, id) key instead of by index.
     */
    public IconItem spawnAt(int own, int id, int effectId) {
        Unit target = (Unit) objectsByPos.get(GameUtil.makeLongKey(own, id));
        if (target != null) {
            IconItem icon = IconItem.create(target, effectId);
            if (icon != null) {
                effects.put(new Integer(icon.getId()), icon);
            }

            return icon;
        } else {
            return null;
        }
    }

    public IconItem spawnNear(int version, int count, int type, int effectId) {
        Unit target = findObject(version, count, type);
        if (target != null) {
            IconItem icon = IconItem.create(target, effectId);
            if (icon != null) {
                effects.put(new Integer(icon.getId()), icon);
            }

            return icon;
        } else {
            return null;
        }
    }

    /**
     * An id of 1 or more selects the index lookup; 0 or below falls back to the (version, count)
     * key.
     */
    public static Unit findObject(int version, int count, int id) {
        if (id >= 1) {
            return getById(id);
        } else {
            return (Unit) objectsByPos.get(GameUtil.makeLongKey(version, count));
        }
    }

    public void linkObjects(int leaderId, int followerId) {
        Unit leader = getById(leaderId);
        Unit follower = getById(followerId);
        if (leader != null && follower != null) {
            leader.addFollower(follower);
        }

    }

    /**
     * Fills x at index 2i and y at 2i+1 for each point, so count 3 gives a six-element array with
     * the third point at 4 and 5. Count 0 gives an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    public int[] randomPositions(int baseX, int baseY, int minOffset, int maxOffset, int count) {
        int[] positions = new int[count * 2];
        int delta = maxOffset - minOffset;

        for(int i = 0; i < count; ++i) {
            int bi = i << 1;
            positions[bi] = GameUtil.randomRange(0, delta) + minOffset + baseX;
            positions[bi + 1] = GameUtil.randomRange(0, delta) + minOffset + baseY;
        }

        return positions;
    }

    public void detachCurrent() {
        Unit ownerUnit = player.leader;
        if (ownerUnit != null) {
            ownerUnit.removeFollower(player);
        }
    }

    public void applyArray(GameCore actor, int[] data) {
        actor.setValues(data);
    }

    /**
     * Gives -1 if either unit is null, otherwise the absolute distance between their positions.
     */
    public int distanceBetween(Unit a, Unit b) {
        return a != null && b != null ? Math.abs(GameUtil.distance(a.state.getPosX(), a.state.getPosY(), b.state.getPosX(), b.state.getPosY())) : -1;
    }

    /**
     * Builds a new vector of the type 1 units in their current objects order.
     */
    public Vector getPlayers() {
        Vector players = new Vector();

        for (int i = 0; i < objects.size(); ++i) {
            Unit unit = (Unit) objects.elementAt(i);
            if (unit.getVersion() == 1) {
                players.addElement(unit);
            }
        }

        return players;
    }

    public void sendPosition(Unit actor) {
        GameCore.sendPosition(actor.getCount(), actor.getIndex());
    }

    public void connect(int a, int b, int c, int d) {
        GameCore.connect(a, b, c, d);
    }

    /**
     * Returns the registry vector itself, so changes made through it bypass both hashtables.
     */
    public Vector getObjects() {
        return objects;
    }

    /**
     * Keeps the text before the first '|': "Town|x" gives "Town"; with no map the result is empty.
     */
    public String getMapName() {
        String name = "";
        if (currentMap != null) {
            name = currentMap.name;
            int index = name.indexOf('|');
            if (index >= 0) {
                name = name.substring(0, index);
            }
        }

        return name;
    }

    public void addObj(Unit unit) {
        addDeferred(unit);
    }

    /**
     * A unit with this id that is not a NetPlayer makes the cast throw ClassCastException.
     */
    public static void addById(int id) {
        NetPlayer actor = (NetPlayer) getById(id);
        if (actor != null) {
            addDeferred(actor);
        }

    }

    /**
     * Order matters: idle deferred units are removed before anything ticks, players are re-sorted
     * on every tenth frame, and the view updates from the scroll position set by the last
     * updateObjects before units, effects, sprites and tick-only units advance.
     */
    public void tick() {
        removeFinished();
        if (GameCanvas.frameCount % 10 == 0) {
            sortObjects();
        }

        if (view != null) {
            view.update(scrollX, scrollY);
        }

        int i;
        for (i = 0; i < objects.size(); ++i) {
            Unit unit = (Unit) objects.elementAt(i);
            unit.tick();
        }

        Enumeration en = effects.elements();

        while (en.hasMoreElements()) {
            IconItem effect = (IconItem) en.nextElement();
            effect.tick();
        }

        ExitMenuItem sprite;
        for (i = 0; i < sprites.size(); ++i) {
            sprite = (ExitMenuItem) sprites.elementAt(i);
            sprite.tick();
        }

        for (i = 0; i < tickObjects.size(); ++i) {
            Unit actor = (Unit) tickObjects.elementAt(i);
            actor.tick();
            if (!actor.active) {
                actor.loadFeatures();
                // Stepping back keeps the element that slid into slot i from being skipped:
                // removing slot 2 of 5 moves the old slot 3 into 2, which is visited next.
                tickObjects.removeElementAt(i);
                --i;
            }
        }

        GameCore.updateAll();
        panel.update();
    }

    public boolean hasTarget() {
        return player.target != null && player.target.aggressive;
    }

    /**
     * Gives -1 when the player has no target.
     */
    public int getDistance() {
        return player.target == null ? -1 : Math.abs(GameUtil.distance(player.state.getPosX(), player.state.getPosY(), player.target.state.getPosX(), player.target.state.getPosY()));
    }

    /**
     * Draws nothing until a view exists. drawX and drawY are refreshed first so the map and the
     * panel share one camera.
     */
    public void render(CanvasPainter g, int minLayer, int maxLayer) throws Exception {
        if (view != null) {
            computeView();

            try {
                GameUtils.applyTo(g, GameCanvas.viewWidth, GameCanvas.frameWidth);
                view.render(g, drawX, drawY);
            } finally {
                // Runs even if the map render throws, restoring g and the full-view clip before
                // the exception leaves the method.
                GameUtils.applyTo(g, 1, 1);
                g.pushClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }

            ScreenFade.paint(g, 0);
            panel.draw(g, drawX, minLayer, maxLayer);
        }
    }

    public void handleMapPacket(PacketBuffer q) {
        q.finish();
        q.rewind();
        // Rewinding first lets loadParams read the parameters from the start of the buffer.
        MapRenderer.loadParams(q);
    }

    public int getMainFilterLevel() {
        return mainFilterLevel;
    }

    public int getSubFilterLevel() {
        return subFilterLevel;
    }

    /** Hands a stored packet to the game again, as if it had just arrived. */
    public static void dispatch(PacketBuffer q) {
        GameCanvas.instance.handlePacket(q);
    }

    /** The screen-size part of the UI model: "NewUI_AndroidLarge" gives "AndroidLarge". */
    public static String getScreenSize() {
        String model = GameCanvas.getUIModel();
        // With no '_' in the model, indexOf gives -1 and the whole string is returned.
        return model.substring(model.indexOf('_') + 1);
    }
}
