/*
 * Holds the rendering configuration that a RenderThread reads: config chooser, context and surface
 * factories, client version and filter. It forwards lifecycle, surface and render requests to that
 * thread. The holder callbacks are registered at construction, but they use renderThread
 * unchecked, so setRenderer must run before the surface is created. Pausing follows window
 * detachment, surface destruction and PipActivity.isActive.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tordetix.android.PipActivity;

/**
 * SurfaceView drawn by a separate RenderThread. Configuration setters must be called before
 * setRenderer, which creates and starts that thread.
 */
public class SoftwareSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private final static boolean DEBUG_CHECK_GL_ERROR = false;

	private final static boolean DEBUG_LOG_GL = false;

	private final static boolean DEBUG_LOG_EGL = false;

	private final static boolean DEBUG_LOG_RENDERER = false;

	private final static boolean DEBUG_LOG_SURFACE = false;


	private final static boolean DEBUG_LOG_THREADS = false;


	private final static boolean DEBUG_CHECK_RENDERER = true;

	public final static int RENDERMODE_WHEN_DIRTY = 0;

	public final static int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Static, so one manager is shared by the render threads of every instance.
	 */
	static final GLThreadManager threadManager = new GLThreadManager();

	/**
	 * Values for setClientVersion. SizeConfigChooser asks for ES 2 renderable configs only when
	 * clientVersion is 2.
	 */
	public final static int GL_VERSION_1 = 1;


	public final static int GL_VERSION_2 = 2;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window pauses rendering. resumeRenderer restarts it.
		renderThread.onPause();
	}

	public void resumeRenderer() {
		renderThread.onResume();
	}

	public SoftwareSurfaceView(Context context) {
		super(context);
		init();
	}

	public SoftwareSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// RGB_565 gives a 16-bit surface with no alpha channel.
		holder.setFormat(PixelFormat.RGB_565);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	/**
	 * Guards the setters, so the configuration cannot change once the render thread exists.
	 */
	private void checkRendererNotSet() {
		if (renderThread != null) {
			throw new IllegalStateException(
					"setRenderer has already been called for this instance.");
		}
	}

	public int getDebugFlags() {
		return debugFlags;
	}

	/**
	 * Methods that delegate to renderThread need setRenderer to have run first, because
	 * renderThread is null until then.
	 */
	public int getRenderMode() {
		return renderThread.getRenderMode();
	}

	public void requestRender() {
		renderThread.requestRender();
	}

	/**
	 * Pauses or resumes the render thread to match the activity: rendering runs only while
	 * PipActivity.isActive.
	 */
	public void syncPauseState() {
		if (PipActivity.isActive) {
			renderThread.onResume();
		} else {
			renderThread.onPause();
		}
	}

	public void requestRenderAndWait() {
		renderThread.requestRenderAndWait();
	}

	public void queueEvent(Runnable r) {
		renderThread.queueEvent(r);
	}

	public void requestReleaseContext() {
		renderThread.requestReleaseEglContext();
	}

	public void setDebugFlags(int debugFlags) {
		this.debugFlags = debugFlags;
	}

	public void setRenderMode(int renderMode) {
		renderThread.setRenderMode(renderMode);
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		checkRendererNotSet();
		// Defaults are filled only for parts left unset: a 16-bit depth chooser, the default
		// context factory and a window surface factory.
		if (configChooser == null) {
			configChooser = new DepthConfigChooser(this, true);
		}
		if (contextFactory == null) {
			contextFactory = new DefaultContextFactory(this);
		}

		if (surfaceFactory == null) {
			surfaceFactory = new EglWindowSurfaceFactory();
		}

		// Created last, after every default is filled in, so the thread starts with a complete
		// configuration. A second call fails in checkRendererNotSet.
		renderThread = new RenderThread(this, renderer);
		renderThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		renderThread.onWindowResize(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface must not be used after this callback returns, so rendering is paused here
		// first.
		renderThread.onPauseWait();
	}

	public void setEGLConfigChooser(int redSize, int greenSize, int blueSize,
			int alphaSize, int depthSize, int stencilSize) {
		// The sizes are fixed in the chooser now, but clientVersion is read later, when
		// chooseConfig runs.
		setEGLConfigChooser(new SizeConfigChooser(this, redSize,
				greenSize, blueSize, alphaSize, depthSize, stencilSize));
	}

	public void setEGLConfigChooser(EglConfigChooser configChooser) {
		checkRendererNotSet();
		this.configChooser = configChooser;
	}

	public void setDepthConfigChooser(boolean depthEnabled) {
		setEGLConfigChooser(new DepthConfigChooser(this, depthEnabled));
	}

	public void setClientVersion(int version) {
		checkRendererNotSet();
		clientVersion = version;
	}

	public void setEGLContextFactory(EglContextFactory contextFactory) {
		checkRendererNotSet();
		this.contextFactory = contextFactory;
	}

	public void setSurfaceFactory(SurfaceFactory factory) {
		checkRendererNotSet();
		surfaceFactory = factory;
	}

	/**
	 * Unlike the other setters, this one is not guarded and may be called at any time.
	 */
	public void setFilter(GlFilter filter) {
		this.filter = filter;
	}

	RenderThread renderThread;
	EglConfigChooser configChooser;
	SurfaceFactory surfaceFactory;
	EglContextFactory contextFactory;
	/**
	 * Stays 0 until setClientVersion is called. Only the value 2 changes config selection in
	 * SizeConfigChooser.
	 */
	int clientVersion;
	GlFilter filter;
	boolean preserveEglContextOnPause = true;
	/**
	 * Stored and returned only; nothing in this class acts on it.
	 */
	int debugFlags;
}
