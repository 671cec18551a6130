/*
 * Runs a GL render loop on its own thread, driven by flags that UI-side callers set under the
 * shared manager lock. Each pass of loop decides, while holding the lock, whether to run a queued
 * event, tear down EGL state, create it, or draw. It then leaves the lock to do the slow GL work,
 * calling the renderer in the order onSurfaceCreated, onSurfaceChanged, onDrawFrame. Waiting
 * callers are woken by notifyAll after each change, and run's finally block frees the surface and
 * context and detaches from the manager however the loop ends.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The thread that owns a SoftwareSurfaceView's EGL context and surface and calls the renderer.
 * All state is guarded by the view's GLThreadManager, whose lock every method takes; the UI-side
 * calls wait on it until the thread has acted. The thread draws while it is not paused, has a
 * surface of non-zero size, and either a render was requested or the mode is continuous.
 */
class RenderThread extends Thread {
	/**
	 * Never written in this class; every waiting method checks it so a caller stops waiting once
	 * it is set.
	 */
	boolean exited;
	private final SoftwareSurfaceView view;
	private final GLSurfaceView.Renderer renderer;
	/**
	 * One static manager shared by every view, so a single lock serializes all render threads, and
	 * its acquire can refuse an EGL context, leaving the thread waiting.
	 */
	private final GLThreadManager manager = SoftwareSurfaceView.threadManager;
	private final ArrayList<Runnable> events = new ArrayList<Runnable>();
	private boolean shouldExit;
	private boolean requestPaused;
	private boolean paused;
	private boolean hasSurface;
	private boolean haveEgl;
	private boolean haveSurface;
	private boolean releaseRequested;
	/**
	 * Both start true so the first pass that has a surface and a non-zero size calls
	 * onSurfaceChanged and draws, even when the mode is not continuous.
	 */
	private boolean sizeChanged = true;
	private boolean renderRequested = true;
	/**
	 * Set after each swap; requestRenderAndWait clears it and waits for it to turn true.
	 */
	private boolean renderComplete;
	private int width;
	private int height;
	private int renderMode = SoftwareSurfaceView.RENDERMODE_CONTINUOUSLY;
	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;
	private GL10 gl;

	RenderThread(SoftwareSurfaceView view, GLSurfaceView.Renderer renderer) {
		super("RenderThread");
		this.view = view;
		this.renderer = renderer;
	}

	@Override
	public void run() {
		try {
			loop();
		} catch (InterruptedException e) {
			// Interrupted: leave like an exit request.
		} finally {
			synchronized (manager) {
				// Surface goes before context: releaseSurface unbinds the context with
				// eglMakeCurrent before releaseContext destroys it.
				releaseSurface();
				releaseContext();
				manager.detach(this);
			}
		}
	}

	private void loop() throws InterruptedException {
		while (true) {
			// Decisions are made under the lock and acted on after it, so renderer and EGL drawing
			// calls never run while the lock is held.
			Runnable event = null;
			boolean createContext = false;
			boolean createSurface = false;
			boolean resized = false;
			int w = 0;
			int h = 0;
			synchronized (manager) {
				while (true) {
					if (shouldExit) {
						// Returning here is the normal exit; run's finally block releases EGL
						// state.
						return;
					}
					// Events take priority over pausing and drawing, one per pass, and each runs
					// outside the lock.
					if (!events.isEmpty()) {
						event = events.remove(0);
						break;
					}
					// Adopts the requested pause state and wakes onPause or onResume, which wait
					// for paused to match their request.
					if (paused != requestPaused) {
						paused = requestPaused;
						manager.notifyAll();
					}
					if (releaseRequested) {
						releaseSurface();
						releaseContext();
						releaseRequested = false;
					}
					// Dropping the surface when paused or when the window surface is gone is what
					// lets onPauseWait return; the context survives a pause only if
					// preserveEglContextOnPause is set.
					if (haveSurface && (paused || !hasSurface)) {
						releaseSurface();
						if (paused && !view.preserveEglContextOnPause) {
							releaseContext();
						}
						manager.notifyAll();
					}
					// Drawing needs all of: not paused, a window surface, positive width and
					// height, and either a pending request or continuous mode. A resize to 0 by 0,
					// for example, keeps the thread waiting.
					if (!paused && hasSurface && width > 0 && height > 0 && (renderRequested || renderMode == SoftwareSurfaceView.RENDERMODE_CONTINUOUSLY)) {
						// If the manager refuses, haveEgl stays false and the thread falls through
						// to wait until some state change notifies it.
						if (!haveEgl && manager.acquire(this)) {
							startEgl();
							haveEgl = true;
							createContext = true;
						}
						if (haveEgl) {
							// A new EGL surface always counts as resized, so onSurfaceChanged is
							// called with the current size.
							if (!haveSurface) {
								haveSurface = true;
								createSurface = true;
								resized = true;
							}
							if (sizeChanged) {
								resized = true;
								sizeChanged = false;
							}
							// Size is copied under the lock so onSurfaceChanged gets a matching
							// pair even if another resize arrives meanwhile.
							w = width;
							h = height;
							renderRequested = false;
							manager.notifyAll();
							break;
						}
					}
					manager.wait();
				}
			}
			if (event != null) {
				event.run();
				continue;
			}
			if (createSurface && !createEglSurface()) {
				// Clearing haveSurface here makes the next pass try to create the surface again.
				synchronized (manager) {
					releaseSurface();
					manager.notifyAll();
				}
				continue;
			}
			if (createContext) {
				// onSurfaceCreated follows only a new context, not a new surface on an existing
				// context.
				manager.checkRenderer(gl);
				renderer.onSurfaceCreated(gl, config);
			}
			if (resized) {
				renderer.onSurfaceChanged(gl, w, h);
			}
			renderer.onDrawFrame(gl);
			egl.eglSwapBuffers(display, surface);
			synchronized (manager) {
				// Wakes requestRenderAndWait.
				renderComplete = true;
				manager.notifyAll();
			}
		}
	}

	/**
	 * Called with the lock held. A failed context creation throws out of loop, and run's finally
	 * then detaches the thread.
	 */
	private void startEgl() {
		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		config = view.configChooser.chooseConfig(egl, display);
		context = view.contextFactory.createContext(egl, display, config);
		if (context == null || context == EGL10.EGL_NO_CONTEXT) {
			throw new RuntimeException("createContext failed: " + egl.eglGetError());
		}
	}

	/**
	 * Called outside the lock. Returns false if the factory gives no surface or it cannot be made
	 * current; on success gl is the context's GL, wrapped by the view's filter when one is set.
	 */
	private boolean createEglSurface() {
		surface = view.surfaceFactory.createSurface(egl, display, config, view.getHolder());
		if (surface == null || surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context)) {
			return false;
		}
		GL current = context.getGL();
		if (view.filter != null) {
			current = view.filter.apply(current);
		}
		gl = (GL10) current;
		return true;
	}

	private void releaseSurface() {
		// With no surface, no EGL call is made, so this may be called repeatedly.
		if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			view.surfaceFactory.destroySurface(egl, display, surface);
		}
		surface = null;
		haveSurface = false;
	}

	/** Called with the manager's lock held, as GLThreadManager.release requires. */
	private void releaseContext() {
		// Does nothing without a context; otherwise it destroys the context, terminates the
		// display, then gives the slot back to the manager.
		if (haveEgl) {
			view.contextFactory.destroyContext(egl, display, context);
			egl.eglTerminate(display);
			context = null;
			haveEgl = false;
			manager.release(this);
		}
	}

	public void surfaceCreated() {
		synchronized (manager) {
			// Only sets the flag; loop creates the EGL surface on its next pass.
			hasSurface = true;
			manager.notifyAll();
		}
	}

	/**
	 * The surface is going away: returns once the thread no longer uses it.
	 */
	public void onPauseWait() {
		synchronized (manager) {
			hasSurface = false;
			manager.notifyAll();
			// Waits until loop's release step clears haveSurface, or the thread has exited.
			while (haveSurface && !exited) {
				waitQuietly();
			}
		}
	}

	public void onPause() {
		synchronized (manager) {
			requestPaused = true;
			manager.notifyAll();
			// isAlive keeps the caller from waiting forever on a thread that never started or has
			// died.
			while (!exited && !paused && isAlive()) {
				waitQuietly();
			}
		}
	}

	public void onResume() {
		synchronized (manager) {
			requestPaused = false;
			// Forces one frame after resuming, even when not in continuous mode.
			renderRequested = true;
			manager.notifyAll();
			while (!exited && paused && isAlive()) {
				waitQuietly();
			}
		}
	}

	public void onWindowResize(int w, int h) {
		synchronized (manager) {
			width = w;
			height = h;
			// sizeChanged makes the next frame call onSurfaceChanged; renderRequested makes that
			// frame happen.
			sizeChanged = true;
			renderRequested = true;
			manager.notifyAll();
		}
	}

	public int getRenderMode() {
		synchronized (manager) {
			return renderMode;
		}
	}

	public void setRenderMode(int mode) {
		synchronized (manager) {
			renderMode = mode;
			// Waking lets a switch to continuous mode start drawing without a separate request.
			manager.notifyAll();
		}
	}

	public void requestRender() {
		synchronized (manager) {
			renderRequested = true;
			manager.notifyAll();
		}
	}

	public void requestRenderAndWait() {
		synchronized (manager) {
			renderRequested = true;
			renderComplete = false;
			manager.notifyAll();
			// Stops waiting when the frame is swapped, or when no frame can come: paused, no
			// surface, exited or dead.
			while (!exited && !paused && hasSurface && !renderComplete && isAlive()) {
				waitQuietly();
			}
		}
	}

	public void queueEvent(Runnable r) {
		synchronized (manager) {
			// Runs on the render thread in queue order, before any further frame.
			events.add(r);
			manager.notifyAll();
		}
	}

	public void requestReleaseEglContext() {
		synchronized (manager) {
			// Handled on loop's next pass, which drops both surface and context and releases the
			// manager slot.
			releaseRequested = true;
			manager.notifyAll();
		}
	}

	public void requestExitAndWait() {
		synchronized (manager) {
			shouldExit = true;
			manager.notifyAll();
			// The currentThread check keeps the render thread itself, for example inside a queued
			// event, from waiting on its own exit.
			while (!exited && isAlive() && Thread.currentThread() != this) {
				waitQuietly();
			}
		}
	}

	private void waitQuietly() {
		try {
			manager.wait();
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set; callers wait in loops that re-check their own
			// condition.
			Thread.currentThread().interrupt();
		}
	}
}
