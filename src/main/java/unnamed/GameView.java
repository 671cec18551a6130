/*
 * Abstract base for the game's screens: subclasses supply setScene and override the key and
 * pointer hooks. show creates the view once. In gameMode it uses a GLSurfaceView or
 * SoftwareSurfaceView with this object as renderer; otherwise it uses a plain SurfaceView. In
 * gameMode, drawFrame records a SceneCanvas through setScene, and waitForFrame has the render
 * thread replay it in onDrawFrame. Otherwise drawFrame locks the surface's canvas and setScene
 * paints through a CanvasPainter. The static scene is shared by all instances. Key codes are
 * translated through static tables built once, and touches are mapped onto at most ten slots.
 */
package unnamed;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tordetix.android.PipActivity;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts either a GL or software surface (gameMode) or a plain SurfaceView drawn through a Canvas.
 * Android key and touch events are turned into internal key codes and slot-based pointer
 * callbacks.
 */
public abstract class GameView extends Widget implements View.OnKeyListener, View.OnTouchListener, GLSurfaceView.Renderer, GameHost {
   /**
    * Game action codes that toKey returns for the internal codes given an action in the static
    * block.
    */
   public static final int KEY_UP = 1;
   public static final int KEY_DOWN = 6;
   public static final int KEY_LEFT = 2;
   public static final int KEY_RIGHT = 5;
   public static final int KEY_FIRE = 8;
   public static final int KEY_1_CODE = 9;
   public static final int KEY_3_CODE = 10;
   public static final int KEY_7_CODE = 11;
   public static final int KEY_9_CODE = 12;
   /**
    * KEY_0 to KEY_9, KEY_STAR and KEY_POUND are the characters' own codes, so keyToString turns
    * them back into '0' to '9', '*' and '#'.
    */
   public static final int KEY_0 = 48;
   public static final int KEY_1 = 49;
   public static final int KEY_2 = 50;
   public static final int KEY_3 = 51;
   public static final int KEY_4 = 52;
   public static final int KEY_5 = 53;
   public static final int KEY_6 = 54;
   public static final int KEY_7 = 55;
   public static final int KEY_8 = 56;
   public static final int KEY_9 = 57;
   public static final int KEY_STAR = 42;
   public static final int KEY_POUND = 35;
   public static final int KEY_BACK = -7;
   public static final int KEY_BUTTON_L1 = 102;
   public static final int KEY_BUTTON_R1 = 103;
   public static final String logoKey = "logo";
   public static final String miscKey = "misc";
   public static final String mapKey = "map";
   public static final String roleKey = "role";
   private static final boolean ENABLE_DEBUG = false;
   /**
    * The scene's child and vertex counts as of the last onDrawFrame, written on the render thread.
    */
   public static long frameChildCount;
   public static long frameVertexCount;
   /**
    * When set, each canvas-path frame goes through logFrameRate.
    */
   public static boolean logFrames = false;
   /**
    * 0 means logFrameRate has seen no frame yet.
    */
   private static long windowStartMs;
   private static long lastFrameMs;
   private static int frameCount;
   private static int slowFrameCount;
   private static int maxFrameMs;
   /**
    * Wall-clock length of the last onDrawFrame, measured on the render thread.
    */
   public static long lastDrawDurationMs;
   /**
    * keyCodeToInternal gets every mapped key. internalToKey and keyToInternal get only the keys
    * given an action.
    */
   private static Map keyCodeToInternal = new HashMap();
   private static Map internalToKey = new HashMap();
   private static Map keyToInternal = new HashMap();
   /**
    * onSurfaceCreated can clear this at run time, which moves drawing to the canvas path.
    */
   public static boolean gameMode = false;
   /**
    * softwareRenderer skips the PixelFlinger check in onSurfaceCreated. useGlSurfaceView chooses
    * GLSurfaceView over SoftwareSurfaceView in gameMode.
    */
   public static boolean softwareRenderer = false;
   public static boolean useGlSurfaceView = false;
   // ARGB_8888 bitmaps (ARGB_4444 when false) and GL glyph upload of images.
   public static boolean highQuality = true;
   private static boolean active = true;
   SurfaceView surfaceView;
   private SurfaceHolder surfaceHolder;
   /**
    * frameRendered and frameRequested are written by onDrawFrame on the render thread and polled
    * by waitForFrame on the caller's thread.
    */
   private boolean frameRendered;
   private boolean frameRequested;
   private boolean renderStopped;
   /**
    * Remembers, from the down to the up of one Back press, whether that press was taken.
    */
   private boolean backPressed;
   /**
    * Tells onSurfaceCreated the first surface apart from a recreated one.
    */
   private boolean glSurfaceCreated = false;
   private static final boolean useHardwareCanvas = true;
   /**
    * Shared by every GameView and made on the first drawFrame. gameMode code casts it to
    * SceneCanvas, and the canvas path assigns a CanvasPainter.
    */
   static CanvasPainter scene;
   /**
    * Counts consecutive lock or post failures so that their logging can be thinned out.
    */
   private static int gpuErrorCount = 0;

   // Android key codes to internal key codes; internal key codes to game actions and back.
   static {
      // putKeyMapping registers keycode to internal code and internal code to action in both
      // directions. putKeyMap registers only keycode to internal code. For example, keycode 23
      // maps to internal -5, which maps to action 8 (KEY_FIRE). Keycodes 103 and 4 both map to -7.
      putKeyMapping(KeyEvent.KEYCODE_DPAD_CENTER, -5, KEY_FIRE);
      putKeyMapping(KeyEvent.KEYCODE_DPAD_UP, -1, KEY_UP);
      putKeyMapping(KeyEvent.KEYCODE_DPAD_DOWN, -2, KEY_DOWN);
      putKeyMapping(KeyEvent.KEYCODE_DPAD_LEFT, -3, KEY_LEFT);
      putKeyMapping(KeyEvent.KEYCODE_DPAD_RIGHT, -4, KEY_RIGHT);
      // Keys mapped only with putKeyMap reach the key hooks, but toKey has no entry for their
      // internal codes.
      putKeyMap(KeyEvent.KEYCODE_0, KEY_0);
      putKeyMapping(KeyEvent.KEYCODE_1, KEY_1, KEY_1_CODE);
      putKeyMap(KeyEvent.KEYCODE_2, KEY_2);
      putKeyMapping(KeyEvent.KEYCODE_3, KEY_3, KEY_3_CODE);
      putKeyMap(KeyEvent.KEYCODE_4, KEY_4);
      putKeyMap(KeyEvent.KEYCODE_5, KEY_5);
      putKeyMap(KeyEvent.KEYCODE_6, KEY_6);
      putKeyMapping(KeyEvent.KEYCODE_7, KEY_7, KEY_7_CODE);
      putKeyMap(KeyEvent.KEYCODE_8, KEY_8);
      putKeyMapping(KeyEvent.KEYCODE_9, KEY_9, KEY_9_CODE);
      putKeyMap(KeyEvent.KEYCODE_STAR, KEY_STAR);
      putKeyMap(KeyEvent.KEYCODE_POUND, KEY_POUND);
      // L1 reports internal code -6, which has no action.
      putKeyMap(KeyEvent.KEYCODE_BUTTON_L1, -6);
      putKeyMap(KeyEvent.KEYCODE_BUTTON_R1, KEY_BACK);
      putKeyMap(KeyEvent.KEYCODE_BACK, KEY_BACK);
   }

   /**
    * The first call only sets the baseline. Gaps of 80 ms or more are logged, and gaps of 100 ms
    * or more count as slow. A summary is printed every 5 s, after which the counters reset.
    */
   private static void logFrameRate() {
      long now = SystemClock.uptimeMillis();
      if(windowStartMs == 0L) {
         windowStartMs = now;
         lastFrameMs = now;
      } else {
         int elapsed = (int)(now - lastFrameMs);
         lastFrameMs = now;
         ++frameCount;
         if(elapsed >= 80) {
            Log.i("MCG", "[khung-dai] ms=" + elapsed);
         }

         if(elapsed >= 100) {
            ++slowFrameCount;
         }

         if(elapsed > maxFrameMs) {
            maxFrameMs = elapsed;
         }

         if(now - windowStartMs >= 5000L) {
            Log.i("MCG", "[khung] n=" + frameCount + " ms=" + (now - windowStartMs) + " dai=" + slowFrameCount + " max=" + maxFrameMs);
            windowStartMs = now;
            frameCount = 0;
            slowFrameCount = 0;
            maxFrameMs = 0;
         }

      }
   }

   /**
    * Does nothing for a plain SurfaceView or when no view is attached.
    */
   public void pauseRendering() {
      if(this.surfaceView != null && this.surfaceView instanceof GLSurfaceView) {
         ((GLSurfaceView)this.surfaceView).onPause();
      }

      if(this.surfaceView != null && this.surfaceView instanceof SoftwareSurfaceView) {
         ((SoftwareSurfaceView)this.surfaceView).syncPauseState();
      }

   }

   /**
    * Mirrors pauseRendering; SoftwareSurfaceView gets the same syncPauseState call either way.
    */
   public void resumeRendering() {
      if(this.surfaceView != null && this.surfaceView instanceof GLSurfaceView) {
         ((GLSurfaceView)this.surfaceView).onResume();
      }

      if(this.surfaceView != null && this.surfaceView instanceof SoftwareSurfaceView) {
         ((SoftwareSurfaceView)this.surfaceView).syncPauseState();
      }

   }

   protected GameView() {
   }

   protected void onCreate() {
   }

   // The surface always fills the screen, so there is nothing to switch.
   public void setFullScreenMode(boolean fullScreen) {
   }

   // A canvas brings its screen up to date by drawing a frame.
   @Override
   public void update() {
      drawFrame();
   }

   /**
    * Before show creates the view this does nothing.
    */
   public void setFocusable(boolean focusable) {
      if (this.surfaceView != null) {
         this.surfaceView.setFocusable(focusable);
      }
   }

   protected void onKeyDown(int key) {
   }

   protected void onKeyUp(int key) {
   }

   protected void onKeyRepeat(int key) {
   }

   /**
    * Only internal codes registered through putKeyMapping have an action. Any other code makes the
    * unboxing throw NullPointerException. toInternal has the same rule.
    */
   public int toKey(int code) {
      return ((Integer)internalToKey.get(new Integer(code))).intValue();
   }

   public int toInternal(int action) {
      return ((Integer)keyToInternal.get(new Integer(action))).intValue();
   }

   public String keyToString(int code) {
      // Casts the code straight to a char, so 49 gives "1".
      return "" + (char)code;
   }

   public boolean isRenderable() {
      return true;
   }

   protected void onPointerDrag(int x, int y) {
   }

   protected void onPointerPress(int x, int y) {
   }

   protected void onPointerRepeat(int x, int y) {
   }

   protected void onPointerRelease(int x, int y) {
   }

   protected void onPointerCancel(int x, int y) {
   }

   protected void onPointerDrag2(int x, int y) {
   }

   /**
    * The slot is dropped here, so a subclass that overrides only onPointerDrag cannot tell one
    * pointer's drags from another's.
    */
   public void onPointerDragged(int x, int y, int slot) {
      this.onPointerDrag(x, y);
   }

   /**
    * A touch-down is passed on as onPointerPress, and the slot is not passed on.
    */
   public void onPointerDown(int x, int y, int slot) {
      this.onPointerPress(x, y);
   }

   /**
    * An up at a slot becomes onPointerRelease; cancelAllPointers also reports through this method.
    */
   public void onPointerUp(int x, int y, int slot) {
      this.onPointerRelease(x, y);
   }

   /**
    * Where assignSlot's round-robin search starts next.
    */
   private int nextPointerSlot = 0;
   /**
    * Last reported position and down state. onTouch and cancelAllPointers index these arrays by
    * slot number.
    */
   private final int[] pointerX = new int[16];
   private final int[] pointerY = new int[16];
   private final boolean[] pointerDown = new boolean[16];
   private final int[] pointerSlot = new int[16];
   /**
    * Pointer ids range over 16 entries, but only 10 slots can be active at once.
    */
   private final boolean[] slotInUse = new boolean[10];
   /**
    * Each slot's last position, kept so cancelAllPointers can report where a pointer was let go.
    */
   private final int[] slotX = new int[10];
   private final int[] slotY = new int[10];
   private static final int MAX_POINTERS = 16;
   private static final int MAX_SLOTS = 10;

   // Slots are stored one-based in pointerSlot so that zero means "no slot".
   private int assignSlot(int pointerId) {
      // A pointer that already has a slot keeps it. Otherwise slots are handed out round-robin
      // from nextPointerSlot, so a slot just freed is not reused at once. With slots 0 and 1 busy
      // and next at 2, a new pointer gets 2 and next becomes 3. Returns -1 when all 10 slots are
      // busy or the id is out of range.
      if (pointerId < 0 || pointerId >= MAX_POINTERS) return -1;
      if (pointerSlot[pointerId] != 0) {
         return pointerSlot[pointerId] - 1;
      }
      // The search wraps: with nextPointerSlot at 8 and slots 8 and 9 busy, i=2 tries (8+2)%10 =
      // 0.
      for (int i = 0; i < MAX_SLOTS; i++) {
         int slot = (nextPointerSlot + i) % MAX_SLOTS;
         if (!slotInUse[slot]) {
            slotInUse[slot] = true;
            nextPointerSlot = (slot + 1) % MAX_SLOTS;
            pointerSlot[pointerId] = slot + 1;
            return slot;
         }
      }
      return -1;
   }

   private int findSlot(int pointerId) {
      if (pointerId < 0 || pointerId >= MAX_POINTERS) return -1;
      // A pointer with no slot has a stored 0, so this returns -1.
      return pointerSlot[pointerId] - 1;
   }

   private void releasePointerSlot(int pointerId) {
      if (pointerId < 0 || pointerId >= MAX_POINTERS) return;
      // A pointer without a slot gives -1 here, which the range check below skips.
      int slot = pointerSlot[pointerId] - 1;
      pointerSlot[pointerId] = 0;
      if (slot >= 0 && slot < MAX_SLOTS) {
         slotInUse[slot] = false;
      }
   }

   private boolean isPointerChanged(int pointerId, int x, int y) {
      // An entry that is not down counts as changed, so the first move after a down is always
      // reported.
      if (pointerId < 0 || pointerId >= MAX_POINTERS || !pointerDown[pointerId]) return true;
      // A move to the same rounded position is dropped, so sub-pixel jitter does not repeat drags.
      return pointerX[pointerId] != x || pointerY[pointerId] != y;
   }

   private void setPointerDown(int pointerId, int x, int y) {
      if (pointerId < 0 || pointerId >= MAX_POINTERS) return;
      pointerX[pointerId] = x;
      pointerY[pointerId] = y;
      pointerDown[pointerId] = true;
   }

   private void clearPointerDown(int pointerId) {
      if (pointerId < 0 || pointerId >= MAX_POINTERS) return;
      pointerDown[pointerId] = false;
   }

   private void setSlotPosition(int slot, int x, int y) {
      if (slot < 0 || slot >= MAX_SLOTS) return;
      slotX[slot] = x;
      slotY[slot] = y;
   }

   /**
    * Sends onPointerUp at the last known position of every active slot, then unlinks all pointers.
    * nextPointerSlot is left as it is.
    */
   public void cancelAllPointers(String reason) {
      int count = 0;
      for (int i = 0; i < MAX_SLOTS; i++) {
         if (slotInUse[i]) {
            slotInUse[i] = false;
            // clearPointerDown gets the slot number, matching onTouch, which keeps down state by
            // slot.
            clearPointerDown(i);
            onPointerUp(slotX[i], slotY[i], i);
            count++;
         }
      }
      for (int i = 0; i < MAX_POINTERS; i++) {
         // Every pointer id loses its slot, so moves and ups still arriving for those ids are
         // ignored until a new down.
         pointerSlot[i] = 0;
      }
      if (count > 0) {
         System.out.println("[PA28] nha het ngon (" + reason + "), so o: " + count);
      }
   }

   @Override
   public void detachView() {
      // Requires an attached view; calling this twice throws NullPointerException.
      this.surfaceView.setOnKeyListener(null);
      this.surfaceView.setOnTouchListener(null);
      this.surfaceView = null;
   }

   public void onFocusChanged(boolean focused) {
   }

   public void onStop() {
   }

   @Override
   public View getView() {
      return this.surfaceView;
   }

   /**
    * An existing view is reused and only asked for focus again. Render mode 0 draws only on
    * requestRender, which waitForFrame issues.
    */
   @Override
   public void show(WebHost host) {
      if (gameMode) {
         if(this.surfaceView == null) {
            if (useGlSurfaceView) {
               // The renderer is set before setRenderMode, which GLSurfaceView needs its render
               // thread for.
               this.surfaceView = new GLSurfaceView(host.getActivity());
               ((GLSurfaceView)this.surfaceView).setRenderer(this);
               ((GLSurfaceView)this.surfaceView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            } else {
               this.surfaceView = new SoftwareSurfaceView(host.getActivity());
               ((SoftwareSurfaceView)this.surfaceView).setRenderer(this);
               ((SoftwareSurfaceView)this.surfaceView).setRenderMode(SoftwareSurfaceView.RENDERMODE_WHEN_DIRTY);
            }

            // Focusable in touch mode, so key events keep reaching onKey after the screen is
            // touched.
            this.surfaceView.setFocusable(true);
            this.surfaceView.setFocusableInTouchMode(true);
            this.surfaceView.setOnKeyListener(this);
            this.surfaceView.setOnTouchListener(this);
         }

         // Runs on every show, so a screen that comes back takes key input again.
         this.surfaceView.requestFocus();
      } else {
         if(this.surfaceView == null) {
            this.surfaceView = new SurfaceView(host.getActivity());
            this.surfaceHolder = this.surfaceView.getHolder();
            // The holder kept here is what drawFrame locks for canvas drawing.
            this.surfaceView.setId(10000);
            this.surfaceView.setFocusable(true);
            this.surfaceView.setFocusableInTouchMode(true);
            this.surfaceView.setOnKeyListener(this);
            this.surfaceView.setOnTouchListener(this);
         }

         this.surfaceView.requestFocus();
      }
   }

   // Requests a render and waits in 15 ms steps until it is drawn; gives up after 10 steps if rendering never started.
   public final void waitForFrame() {
      if (gameMode) {
         // When this is not the current screen, the prepared scene is released and nothing is
         // rendered.
         if (FocusManager.forHost(WebHost.wHost).getCurrent() != this) {
            ((SceneCanvas) scene).release();
            return;
         }

         int count = 0;
         // Both flags are cleared before the request, so a frame drawn earlier cannot end this
         // wait.
         this.frameRendered = false;
         this.frameRequested = false;
         if (useGlSurfaceView) {
            ((GLSurfaceView) this.surfaceView).requestRender();
         } else {
            ((SoftwareSurfaceView) this.surfaceView).requestRender();
         }

         // The count stops the loop after 10 waits (about 150 ms) only while onDrawFrame has not
         // started. Once frameRequested is set, only frameRendered or a hidden view ends the wait.
         do {
            if (this.frameRendered || !this.isVisible()) {
               return;
            }

            try {
               synchronized (this) {
                  // The 15 ms timeout covers a notify that comes before this wait, because
                  // frameRendered is set outside the lock.
                  this.wait(15L);
               }
            } catch (Exception e) {
            }
         } while (++count != 10 || this.frameRequested);

      }
   }

   public void drawFrame() {
      // Nothing is drawn while the activity is inactive.
      if (!PipActivity.isActive) return;

      if (gameMode) {
         // In gameMode, setScene fills the reused SceneCanvas, and onDrawFrame later draws it on
         // the GL thread.
         if (scene != null) {
            ((SceneCanvas) scene).reset();
         } else {
            // Created on the first gameMode frame; later frames reset and refill this same
            // instance.
            scene = new SceneCanvas();
         }

         // setScene only records here; nothing reaches the screen until waitForFrame requests a
         // render.
         this.setScene(scene);
      } else {
         if (this.surfaceHolder != null) {
            if (useHardwareCanvas) {
               this.drawHardwareCanvas();
            } else {
               this.drawSurfaceCanvas();
            }
         }

         // Only canvas-path frames go through logFrameRate; gameMode frames are not counted.
         if (logFrames) {
            logFrameRate();
         }
      }
   }

   public void onFrameAdvanced(int x, int y, int w, int h) {
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      // Set first so that waitForFrame stops counting down once a draw has begun.
      this.frameRequested = true;
      long startMs = System.currentTimeMillis();

      try {
         // Called on every frame, including frames with no scene.
         FontCache.onGlReady(gl);
         if (scene != null) {
            // The counts are read before the scene is drawn and released.
            frameChildCount = ((SceneCanvas) scene).getChildCount();
            frameVertexCount = ((SceneCanvas) scene).getVertexCount();

            // Opaque black on every frame, replacing the half-alpha clear color set in
            // onSurfaceCreated.
            gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            // Clears the colour and depth buffers (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT).
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            // 32888 is GL_TEXTURE_COORD_ARRAY and 32884 is GL_VERTEX_ARRAY. They are disabled
            // again after drawing.
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            ((SceneCanvas) scene).draw(gl);
            ((SceneCanvas) scene).release();
            // The scene was released right after drawing, and these arrays are switched off so
            // later GL calls start without them.
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         }
      } catch (Throwable t) {
         // Errors are swallowed so frameRendered and the notify below always happen and
         // waitForFrame does not time out.
         t.printStackTrace();
      }

      this.frameRendered = true;

      try {
         synchronized (this) {
            this.notify();
         }
      } catch (Exception e) {
      }

      // Measured even when drawing threw.
      lastDrawDurationMs = System.currentTimeMillis() - startMs;
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // On the PixelFlinger software GL renderer, fall back to canvas drawing.
      if (!softwareRenderer && gl.glGetString(GL10.GL_RENDERER).contains("Android PixelFlinger")) {
         gameMode = false;
         // gameMode is cleared at once, so later drawFrame calls take the canvas path before the
         // UI task runs.
         WebHost.wHost.runOnUi(new SoftwareFallbackTask(this));
      }

      // Taken from the view here; onSurfaceChanged then replaces it with the size the surface
      // reports.
      SceneCanvas.screenWidth = this.surfaceView.getWidth();
      SceneCanvas.screenHeight = this.surfaceView.getHeight();

      gl.glViewport(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
      // 5889 is GL_PROJECTION. The y axis runs from -height to 0, and the ortho projection is
      // applied only when clipDisabled.
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      if (SceneCanvas.clipDisabled) {
         gl.glOrthof(0.0F, SceneCanvas.screenWidth, -SceneCanvas.screenHeight, 0.0F, 1024.0F, -1024.0F);
      }

      // 5888 is GL_MODELVIEW.
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      gl.glClearColor(0.0F, 0.0F, 0.0F, 0.5F);
      // 7425 is GL_SMOOTH. 2929 is GL_DEPTH_TEST, and 515 is GL_LEQUAL, so equal depths still
      // draw.
      gl.glShadeModel(GL10.GL_SMOOTH);
      gl.glClearDepthf(1.0F);
      gl.glEnable(GL10.GL_DEPTH_TEST);
      gl.glDepthFunc(GL10.GL_LEQUAL);
      // 3152 is GL_PERSPECTIVE_CORRECTION_HINT and 4354 is GL_NICEST.
      gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
      // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA; 3042 enables GL_BLEND.
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glEnable(GL10.GL_BLEND);
      // With GLSurfaceView the font cache is rebuilt on every new surface. Otherwise only a second
      // creation clears the cache and restarts.
      if (useGlSurfaceView) {
         FontCache.reinitialize(gl);
      } else if (this.glSurfaceCreated) {
         // The GL context was recreated: drop cached resources and restart.
         FontCache.clear();
         PipActivity.DEFAULT_ACTIVITY.restart();
      }

      // Set only after the checks above, so the first creation never restarts the activity.
      this.glSurfaceCreated = true;
   }

   @Override
   public boolean onKey(View view, int keyCode, KeyEvent event) {
      if(view == this.surfaceView) {
         // Looked up before the Back check, which can consume the event before this value is used.
         Integer internal = (Integer)keyCodeToInternal.get(new Integer(keyCode));
         // Keycode 4 is Back; action 0 is down and 1 is up. Only the first down decides whether
         // Back is taken. If it is, the presses up to and including the matching up are consumed.
         // If not, Back falls through to internal code -7.
         if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
               this.backPressed = PipActivity.hoiThoatNeuManChinh();
            }

            if(this.backPressed) {
               if(event.getAction() == KeyEvent.ACTION_UP) {
                  this.backPressed = false;
               }

               return true;
            }
         }

         // An unmapped key returns false so the system handles it.
         if(internal != null) {
            int key = internal.intValue();
            // Other actions reach no hook but are still consumed by the return below.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
               if(event.getRepeatCount() == 0) {
                  this.onKeyDown(key);
               } else {
                  this.onKeyRepeat(key);
               }
            } else if(event.getAction() == KeyEvent.ACTION_UP) {
               this.onKeyUp(key);
            }

            return true;
         }
      }

      return false;
   }

   private static void putKeyMap(int keyCode, int internal) {
      keyCodeToInternal.put(new Integer(keyCode), new Integer(internal));
   }

   private static void putKeyMapping(int keyCode, int internal, int action) {
      putKeyMap(keyCode, internal);
      // A later mapping with the same internal code or action overwrites the earlier one.
      internalToKey.put(new Integer(internal), new Integer(action));
      keyToInternal.put(new Integer(action), new Integer(internal));
   }

   protected abstract void setScene(CanvasPainter painter);

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      // Keeps SceneCanvas's screen size current; DrawLayer.applyState flips clip rectangles
      // against this height.
      SceneCanvas.screenWidth = width;
      SceneCanvas.screenHeight = height;
      gl.glViewport(0, 0, width, height);
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      // Without clipDisabled the projection stays the identity here. Each frame's first layer then
      // loads a projection for its own clip in DrawLayer.applyState.
      if(SceneCanvas.clipDisabled) {
         gl.glOrthof(0.0F, width, -height, 0.0F, 1024.0F, -1024.0F);
      }

      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
   }

   private static long waitNanos = 0;
   private static long drawNanos = 0;
   private static long swapNanos = 0;
   private static long lastNanoTime = 0;
   private static long maxGapNanos = 0;
   private static long maxWaitNanos = 0;
   private static long maxDrawNanos = 0;
   private static long maxSwapNanos = 0;
   private static int probeFrameCount = 0;

   // Accumulates per-frame timings and prints averages and maxima every 60 frames.
   private static void recordFrameTiming(long startNs, long waitEndNs, long drawEndNs) {
      long nowNs = System.nanoTime();
      long w = waitEndNs - startNs;
      long d = drawEndNs - waitEndNs;
      long s = nowNs - drawEndNs;
      waitNanos += w;
      drawNanos += d;
      swapNanos += s;
      if (w > maxWaitNanos) maxWaitNanos = w;
      if (d > maxDrawNanos) maxDrawNanos = d;
      if (s > maxSwapNanos) maxSwapNanos = s;
      // The gap between frames is measured only from the second call on.
      if (lastNanoTime != 0) {
         long gap = nowNs - lastNanoTime;
         if (gap > maxGapNanos) maxGapNanos = gap;
      }
      lastNanoTime = nowNs;
      probeFrameCount++;
      if (probeFrameCount >= 60) {
         PrintStream out = System.out;
         out.println("[probe] cho-bo-dem=" + (waitNanos / 1000000 / 60) + "." + (waitNanos / 1000 / 60 % 1000) + "ms  "
                 + "ve=" + (drawNanos / 1000000 / 60) + "." + (drawNanos / 1000 / 60 % 1000) + "ms  "
                 + "day-di=" + (swapNanos / 1000000 / 60) + "." + (swapNanos / 1000 / 60 % 1000) + "ms");
         out.println("[probe-max] khe-giua-2-khung=" + (maxGapNanos / 1000000) + "ms  "
                 + "cho=" + (maxWaitNanos / 1000000) + "ms  "
                 + "ve=" + (maxDrawNanos / 1000000) + "ms  "
                 + "day=" + (maxSwapNanos / 1000000) + "ms");
         probeFrameCount = 0;
         waitNanos = drawNanos = swapNanos = 0;
         maxGapNanos = maxWaitNanos = maxDrawNanos = maxSwapNanos = 0;
      }
   }

   private void drawHardwareCanvas() {
      Surface surface = this.surfaceHolder.getSurface();
      // An invalid surface skips the frame silently.
      if (surface == null || !surface.isValid()) {
         return;
      }
      Canvas canvas;
      try {
         // Hardware canvas locking needs API level 23 or later.
         canvas = surface.lockHardwareCanvas();
      } catch (Throwable t) {
         // A failed lock drops the frame. Only the first 3 failures and every 600th are logged,
         // and a successful lock resets the count.
         gpuErrorCount++;
         if (gpuErrorCount <= 3 || gpuErrorCount % 600 == 0) {
            System.out.println("[gpu] lockHardwareCanvas hong lan " + gpuErrorCount + ", bo khung nay: " + t);
         }
         return;
      }
      gpuErrorCount = 0;
      // A null canvas skips the frame without posting anything.
      if (canvas == null) {
         return;
      }
      try {
         if (scene == null) {
            // The painter is created once and gets the new canvas each frame. saveState runs
            // before setScene draws.
            scene = new CanvasPainter(canvas, null);
         } else {
            scene.canvas = canvas;
         }
         scene.saveState();
         // Published so that code outside this view can reach the painter of the frame being
         // drawn.
         CanvasPainter.sharedInstance = scene;
         this.setScene(scene);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            // Posted in finally so a locked canvas is always released, even when setScene throws.
            surface.unlockCanvasAndPost(canvas);
         } catch (Throwable t) {
            gpuErrorCount++;
            if (gpuErrorCount <= 3 || gpuErrorCount % 600 == 0) {
               System.out.println("[gpu] unlockCanvasAndPost hong lan " + gpuErrorCount + ": " + t);
            }
         }
      }
   }

   private void drawSurfaceCanvas() {
      Canvas canvas = this.surfaceHolder.lockCanvas(null);
      if (canvas == null) {
         return;
      }
      try {
         if (scene == null) {
            scene = new CanvasPainter(canvas, null);
         } else {
            scene.canvas = canvas;
         }
         scene.saveState();
         CanvasPainter.sharedInstance = scene;
         this.setScene(scene);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         this.surfaceHolder.unlockCanvasAndPost(canvas);
      }
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      // Every touch event is consumed, including unhandled actions.
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN: {
            // getActionIndex picks the pointer that changed; the other pointers in the event are
            // left alone.
            int idx = event.getActionIndex();
            int x = Math.round(event.getX(idx));
            int y = Math.round(event.getY(idx));
            // With all ten slots busy the new pointer gets -1. It is ignored until it lifts, since
            // its moves and up find no slot.
            int slot = assignSlot(event.getPointerId(idx));
            if (slot >= 0) {
               setSlotPosition(slot, x, y);
               // Position and down state are indexed by slot, not pointer id, here and in the move
               // and up cases.
               setPointerDown(slot, x, y);
               onPointerDown(x, y, slot);
            }
            return true;
         }
         case MotionEvent.ACTION_MOVE: {
            // One ACTION_MOVE carries every pointer, so each is checked, and only the changed ones
            // report a drag.
            for (int i = 0; i < event.getPointerCount(); i++) {
               int x = Math.round(event.getX(i));
               int y = Math.round(event.getY(i));
               int slot = findSlot(event.getPointerId(i));
               if (slot < 0) continue;
               if (!isPointerChanged(slot, x, y)) continue;
               setSlotPosition(slot, x, y);
               setPointerDown(slot, x, y);
               onPointerDragged(x, y, slot);
            }
            return true;
         }
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP: {
            int idx = event.getActionIndex();
            int pid = event.getPointerId(idx);
            // The slot is read before releasePointerSlot clears the link.
            int slot = findSlot(pid);
            // The slot is freed before onPointerUp runs, so the subclass callback already sees it
            // as free.
            releasePointerSlot(pid);
            if (slot >= 0) {
               clearPointerDown(slot);
               onPointerUp(Math.round(event.getX(idx)), Math.round(event.getY(idx)), slot);
            }
            return true;
         }
         case MotionEvent.ACTION_CANCEL:
            // A cancel reaches subclasses through onPointerUp, not onPointerCancel, so they see it
            // as an ordinary lift.
            cancelAllPointers("CANCEL");
            return true;
      }
      return true;
   }
}
