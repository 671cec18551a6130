/*
 * Each instance starts a background worker thread that serves requests other threads stage through
 * enqueueLoad and enqueueTask. Callers get a key back, poll it with isReady and collect the value
 * with takeResult. On each pass the worker moves staged requests into its own queue, handles them
 * in arrival order for about 8 ms and then sleeps. Deferred store and commit requests skip that
 * queue, and flushCompleted applies them together once GameState.repaintPending is set. The worker
 * also drains the static packetQueue, one packet per pass.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.util.Hashtable;
import java.util.Vector;

public class ResourceAsyncLoader implements Runnable {

    /**
     * transferPending sends types 110 and 111 to completedKeys for flushCompleted; every other
     * type goes through the worker loop, where only the cases listed there do anything.
     */
    public static final byte TYPE_READ_BYTES        = 0;
    public static final byte TYPE_READ_IMAGE        = 1;
    public static final byte TYPE_READ_IMAGE_SHARED = 2;
    public static final byte TYPE_ETF_LOAD          = 3;
    public static final byte TYPE_INIT_ENGINE       = 4;
    public static final byte TYPE_CREATE_ROLE       = 5;
    public static final byte TYPE_LOAD_PACKAGE      = 6;
    public static final byte TYPE_CHECK_PACKAGE     = 7;
    public static final byte TYPE_ALOAD_DATA        = 100;  
    public static final byte TYPE_REMOVE            = 101;  
    public static final byte TYPE_DEFERRED_CALL     = 110;  
    public static final byte TYPE_DEFERRED_SHOW     = 111;  

    /**
     * Static and shared by every instance; the worker takes and handles at most one packet from
     * its head per pass.
     */
    public static Vector packetQueue    = new Vector();

    private GameUtil keyGenerator   = new GameUtil();
    /**
     * Staging area that the enqueue methods fill from any thread and transferPending empties; its
     * monitor guards both sides.
     */
    private Vector pendingRequests    = new Vector();
    /**
     * Keys of queued requests in arrival order, read and removed only at the head; its monitor
     * also keeps clearAll and flushes from overlapping a processing pass.
     */
    private Vector queuedKeys  = new Vector();
    /**
     * Every tracked request by key; entries leave through takeResult, a flush, clearAll or the
     * type 100 and 101 cases.
     */
    private Hashtable requestsByKey   = new Hashtable();
    private Vector completedKeys = new Vector();
    /**
     * Latest key of each deferred store request, by name; a second request with the same name
     * replaces the first key.
     */
    private Hashtable keysByName        = new Hashtable();
    
    /**
     * Set and cleared within one TYPE_LOAD_PACKAGE step, and cleared when that step throws;
     * TYPE_CHECK_PACKAGE does nothing while it is set.
     */
    boolean loadingPackage        = false;
    /**
     * Counts TYPE_LOAD_PACKAGE visits so that only the first and every fiftieth after it are
     * logged.
     */
    static int logCounter       = 0;

    /**
     * The worker thread starts before the constructor returns and keeps running while the started
     * flag stays set.
     */
    public ResourceAsyncLoader() {
        new Thread(this).start();
    }

    /**
     * Applies deferred requests in the order they were staged. A type 110 request stores its
     * bytes; a type 111 request commits, passing true only when flag is 1. Each applied entry is
     * removed from requestsByKey, so a flush after one that threw midway skips the keys already
     * applied and retries from the one that threw.
     */
    private void flushCompleted() {
        int n = completedKeys.size();
        for (int i = 0; i < n; i++) {
            Integer key = (Integer)completedKeys.elementAt(i);
            LoadRequest item = (LoadRequest)requestsByKey.get(key);
            if (item == null) {
                continue;
            }
            switch (item.type) {
                case TYPE_DEFERRED_CALL:
                    ((ResourceStore)item.store).store(item.name, item.data, item.flag);
                    requestsByKey.remove(key);
                    item.ready = true;
                    break;

                case TYPE_DEFERRED_SHOW:
                    ((ResourceStore)item.store).commit(item.flag == 1);
                    requestsByKey.remove(key);
                    item.ready = true;
                    break;
            }
        }
        // setBatching(true) is called after every flush, including one that applied nothing, such
        // as the one clearAll starts.
        GameCanvas.loader.setBatching(true);
        // Clearing both lists ends tracking of this batch: isReady(-2) turns true and
        // getDataByName no longer finds these names.
        completedKeys.removeAllElements();
        keysByName.clear();
    }

    /**
     * Moves queued requests from the shared staging vector into the worker
     * thread's own queue.
     */
    private void transferPending() {
        // Locks the same monitor as the enqueue methods, so each request is either fully staged
        // before the move or left for the next one.
        synchronized (pendingRequests) {
            int n = pendingRequests.size();
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    LoadRequest item = (LoadRequest)pendingRequests.elementAt(i);
                    // Deferred types stay out of queuedKeys, so the worker loop never touches
                    // them; mapping the store request's name again restores it if a flush cleared
                    // keysByName after enqueueTask.
                    if (item.type == TYPE_DEFERRED_CALL || item.type == TYPE_DEFERRED_SHOW) {
                        completedKeys.addElement(new Integer(item.key));
                        if (item.type == TYPE_DEFERRED_CALL) {
                            keysByName.put(item.name, new Integer(item.key));
                        }
                    } else {
                        queuedKeys.addElement(new Integer(item.key));
                    }
                    // Load requests become visible to isReady and takeResult only from here.
                    requestsByKey.put(new Integer(item.key), item);
                }
                pendingRequests.removeAllElements();
            }
        }
    }

    /**
     * Queues a deferred store (type 110) or commit (type 111) request for the
     * given store.
     */
    public void enqueueTask(byte type, ResourceStore store, String name, byte[] data, int flag) {
        synchronized (pendingRequests) {
            LoadRequest item = new LoadRequest(this);
            // Loads and deferred requests draw their keys from this loader's one GameUtil.
            item.key   = keyGenerator.nextId();
            item.type  = type;
            item.ready = false;
            item.name  = name;
            item.data  = data;
            item.store = store;
            item.flag  = flag;
            pendingRequests.addElement(item);
            // A store request is recorded by key and name at once, so getDataByName can return its
            // bytes before the worker transfers it; a commit request is recorded only by
            // transferPending.
            if (item.type == TYPE_DEFERRED_CALL) {
                keysByName.put(item.name, new Integer(item.key));
                requestsByKey.put(new Integer(item.key), item);
            }
        }
    }

    /**
     * Pushes a new asynchronous load request onto the pending queue.
     * @param data raw data, kept only for TYPE_ALOAD_DATA
     * @return the unique request key for later polling/retrieval
     */
    public int enqueueLoad(byte type, String name, byte[] data) {
        synchronized (pendingRequests) {
            LoadRequest item = new LoadRequest(this);
            item.key    = keyGenerator.nextId();
            item.type   = type;
            item.ready  = false;
            item.name   = name;
            // data and result start empty, so only TYPE_ALOAD_DATA carries caller bytes;
            // TYPE_READ_BYTES fills data later with the loaded bytes.
            item.data   = null;
            item.result = null;
            item.store  = null;
            System.out.println("[ALOAD] key=" + item.key + " type=" + type + " name=" + name);
            if (type == TYPE_ALOAD_DATA) {
                item.data = data;
            }
            pendingRequests.addElement(item);
            // The key is returned before the worker transfers the request, so polling it right
            // away yields false.
            return item.key;
        }
    }

    /**
     * Checks the state of requests.
     *   key &gt;= 0 : true if that specific request is ready
     *   key == -2 : true if no deferred store request is waiting
     */
    public boolean isReady(int key) {
        if (key >= 0) {
            // A request never transferred, already taken or removed by its own handler has no
            // entry and gives false, the same as an unfinished one.
            LoadRequest item = (LoadRequest)requestsByKey.get(new Integer(key));
            if (item != null) {
                if (item.ready) {
                    System.out.println("[ACHECK-T] key=" + key + " type=" + item.type);
                }
                return item.ready;
            }
            return false;
        }
        if (key == -2) {
            // completedKeys holds only transferred deferred requests, so one still in
            // pendingRequests leaves this true.
            return completedKeys.size() <= 0;
        }
        return false;
    }

    /** Applies the waiting deferred store requests, then drops every queued and tracked request. */
    public void clearAll() {
        // Holding the queuedKeys lock keeps a worker pass or flush from running in between;
        // pendingRequests is not touched, so requests staged but not yet transferred survive and
        // run later.
        synchronized (queuedKeys) {
            // Waiting deferred store requests are applied first, so clearing does not drop them.
            flushCompleted();
            queuedKeys.removeAllElements();
            completedKeys.removeAllElements();
            keysByName.clear();
            requestsByKey.clear();
        }
    }

    /**
     * Consumes and returns the finished result for a request.
     * @return byte[] for TYPE_READ_BYTES, the loaded image for
     *          TYPE_READ_IMAGE/..._SHARED, null otherwise
     */
    public Object takeResult(int key) {
        LoadRequest item = (LoadRequest)requestsByKey.get(new Integer(key));
        System.out.println("[AGET] key=" + key + " item=" + 
            (item == null ? "null" : item.type + "/" + item.name + "/ready=" + item.ready));
        if (item != null) {
            // Removing the entry makes each result retrievable once; taking it before isReady
            // reports true returns null, and with its entry gone the worker then skips that
            // request.
            requestsByKey.remove(new Integer(key));
            switch (item.type) {
                case TYPE_READ_BYTES:
                    return item.data;
                case TYPE_READ_IMAGE:
                case TYPE_READ_IMAGE_SHARED:
                    return item.result;
            }
        }
        return null;
    }

    /**
     * Looks up raw bytes of a deferred-call stored resource by name.
     * @param name resource name
     */
    public byte[] getDataByName(String name) {

        // Only TYPE_DEFERRED_CALL requests are mapped by name, and only until the next flush
        // clears keysByName.
        Integer key = (Integer)keysByName.get(name);
        if (key != null) {
            // flushCompleted removes each applied entry from requestsByKey before it clears
            // keysByName, so the key may already have no entry.
            LoadRequest request = (LoadRequest)requestsByKey.get(key);
            if (request != null) {
                return request.data;
            }
        }
        return null;
    }

    @Override
    public void run() {
        // The started flag is checked only between passes, so a pass in progress always finishes,
        // including its sleep.
        while (SanguoMIDlet.started) {
            
            // passStart times the whole pass: the queue loop stops once 8 ms have passed, and the
            // sleep in finally depends on whether 50 ms were used.
            long passStart = System.currentTimeMillis();

            try {

                // Process at most one queued packet per loop pass.
                if (packetQueue.size() > 0) {
                    PacketBuffer p = (PacketBuffer)packetQueue.elementAt(0);
                    packetQueue.removeElementAt(0);
                    // Packets of type 2382 go to GameUtil.handleFileEvent; any other packet is
                    // removed without being handled.
                    if (p.type == 2382) {
                        GameUtil.handleFileEvent(p);
                    }
                }

                synchronized (queuedKeys) { // guard the shared per-key requestsByKey Hashtable & queue
                    // Transferring first brings in everything staged since the last pass before
                    // the head is read.
                    transferPending();

                    processQueue:
                    while (queuedKeys.size() > 0) {
                    	
                        // The head key stays in place until its request is handled, so an
                        // exception or a labelled break leaves it to be tried first on the next
                        // pass.
                        Integer key = (Integer)queuedKeys.firstElement();
                        LoadRequest item = (LoadRequest)requestsByKey.get(key);
                        // A key whose entry is gone, for instance already taken or cleared, is
                        // just dropped below.
                        if (item != null) {
                            switch (item.type) {
                                case TYPE_READ_BYTES:
                                    item.data = GameCanvas.loader.loadData(item.name);
                                    item.ready = true;
                                    break;
                                case TYPE_READ_IMAGE:
                                    item.result = GameCanvas.loader.loadImage(item.name, false);
                                    item.ready = true;
                                    break;
                                case TYPE_READ_IMAGE_SHARED:
                                    item.result = GameCanvas.loader.loadImage(item.name, true);
                                    item.ready = true;
                                    break;
                                case TYPE_ETF_LOAD:
                                	{
                                		// The load's return value and a VM handle for the name go
                                		// to the script function LoadEtfEnd1 of the game_world
                                		// context, called under the VM's monitor; without that
                                		// context the request is still marked ready.
                                		int id = Context2.load(item.name, (byte)0, true);
                                    
                                		Context2 ctx = Context2.find("game_world");
                                		if (ctx != null) {
                                			ScriptVm vm = ctx.getVm();
			                                synchronized (vm) {
			                                	vm.callByName("LoadEtfEnd1",
			                                                      new int[]{ vm.addObject(item.name), id });
			                                }
                                		}
                                       
                                    item.ready = true;
                                	}
                                    break;
                                case TYPE_INIT_ENGINE:
                                    // Replaces the game world with a fresh GameState and resets
                                    // GameCanvas.initialized to false.
                                    GameCanvas.world = new GameState();
                                    GameCanvas.initialized = false;
                                    item.ready = true;
                                	break;
                                case TYPE_CREATE_ROLE:
                                    // The role data attribute is used once; rewinding makes
                                    // reading start at the buffer's beginning, in this fixed
                                    // order: int, string, byte direction, two position ints, a
                                    // facing int that also sets the stance, and a player id int.
                                    PacketBuffer roleData = (PacketBuffer)GameState.instance.getAttribute("game_role_create");
                                    GameState.instance.removeAttribute("game_role_create");
                                    roleData.rewind();
                                    AutoTargetUnit unit = AutoTargetUnit.create(roleData.readInt(), roleData.readString());
                                    unit.direction = roleData.readByte();
                                    unit.state.setPosition(roleData.readInt(), roleData.readInt());
                                    unit.state.setFacing(roleData.readInt());
                                    unit.state.setStance(unit.state.getFacing());
                                    unit.playerId = roleData.readInt();
                                    GameState.player = unit;
                                    GameState.addObject(unit);
                                    item.ready = true;
                                    break;
                                case TYPE_LOAD_PACKAGE:
                                	try{
                                		if(logCounter++%50==0){
                                			System.out.println("[PKGCASE] pkgData=" + (GameState.buffer!=null) + " loadingPkg=" + loadingPackage + " gamePackage=" + (GameState.loader!=null));
                                		}
                                        if (GameState.buffer == null) {
                                            // package data not there yet: leave the request queued
                                            break processQueue;
                                        }
                                        // MapConfig parses the whole buffer in this one step, its
                                        // area becomes currentMapId, and clearing GameState.buffer
                                        // keeps the package from being built twice.
                                        if(!loadingPackage){
                                            loadingPackage = true;
                                            System.out.println("[X-PKG] dung GamePackage "+GameState.buffer.length+"B");
                                            // If this throws, the catch resets the flag and leaves
                                            // the key at the head with GameState.buffer still set,
                                            // so the next pass builds from the same bytes.
                                            GameState.loader = new MapConfig(GameState.buffer);
                                            System.out.println("[X-PKG] xong area="+GameState.loader.area);
                                            GameState.currentMapId = GameState.loader.area;
                                            MapRenderer.firstLoad = true;
                                            GameState.buffer = null;
                                            item.ready = true;
                                            loadingPackage = false;
                                        }
                                    } catch (Throwable ex1) {System.out.println("[EXC@ResourceAsynLoader.java:320] " + ex1); ex1.printStackTrace(); loadingPackage = false; break processQueue;}
                                    break;
                                case TYPE_CHECK_PACKAGE:
                                    // loadWorld runs only while a package is loaded and no build
                                    // is in progress; the request becomes ready only if
                                    // GameState.view then exists with a non-zero halfTileWidth.
                                    if (GameState.loader != null) {
                                    	if(!loadingPackage){
	                                        GameState.loadWorld();
	                                        if (GameState.view != null && GameState.view.halfTileWidth != 0) {
	                                        	item.ready = true;
	                                        }
                                    	}
                                    }
                                	break;
                                case TYPE_REMOVE:
                                    // The entry is removed before ready is set, so isReady and
                                    // takeResult see no entry once the removal is done.
                                    GameCanvas.loader.unload(item.name);
                                    requestsByKey.remove(key);
                                    item.ready = true;
                                    break;
                                case TYPE_ALOAD_DATA: {
                                    // The tile set is built from the bytes the caller passed to
                                    // enqueueLoad, tagged with the request name and registered
                                    // under that name.
                                    item.result = new TileSet(item.data);
                                    ((TileSet)item.result).sourceName = item.name;
                                    Features.register(item.name, (TileSet)item.result);
                                    // The tile set stays reachable through Features.register only;
                                    // takeResult for this key returns null.
                                    requestsByKey.remove(key);
                                    item.ready = true;
                                	}
                                    break;
                            }
                            
                            
                        }
                        // The head is removed after every handled or missing entry; only the
                        // labelled breaks and exceptions skip this.
                        queuedKeys.removeElementAt(0);
                        
                        // The check runs after each request, so a pass always handles one and may
                        // overrun by the last one's length: at 5 ms each, the pass stops after the
                        // second, at 10 ms.
                        if (System.currentTimeMillis() - passStart >= 8) {
                        	break;
                        }
                        // Requests staged during the pass join before the next head is read, which
                        // keeps arrival order.
                        transferPending();
                    }
                }
                // Deferred requests are applied only while GameState.repaintPending is set, under
                // the queuedKeys lock so that clearAll cannot run at the same time.
                if (completedKeys.size() > 0 && GameState.repaintPending) {
                    synchronized (queuedKeys) {
                        flushCompleted();
                    }
                }
        } catch (Exception ex) {
            System.out.println("[ASYNERR] ex=" + ex); System.out.println("[EXC@ResourceAsynLoader.java:371] " + ex); ex.printStackTrace();
        }
        finally {
            // Sleeps 1 ms when work remains after a quick pass, 17 ms when work remains but the
            // pass took 50 ms or more, and 80 ms when the queue is empty; a 60 ms pass with keys
            // left gives 17.
            try {
                if (this.queuedKeys.size() > 0) {
                    if (System.currentTimeMillis() - passStart >= 50) {
                        Thread.sleep(17);
                    } else {
                        Thread.sleep(1);
                    }
                } else {
                    Thread.sleep(80);
                }
            } catch (Exception ex) {
            }
        }
    }
}
}
