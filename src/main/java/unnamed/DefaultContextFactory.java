/*
 * Creates and destroys EGL contexts for SoftwareSurfaceView. It reads the view's clientVersion
 * each time a context is created, so a changed version applies to the next context.
 */
package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The context factory SoftwareSurfaceView uses unless setEGLContextFactory gave another: a
 * context of the view's client version (EGL's default when it is 0).
 */
class DefaultContextFactory implements EglContextFactory {
	/**
	 * EGL's attribute key for the client API version, which EGL10 has no constant for.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private final SoftwareSurfaceView view;

	DefaultContextFactory(SoftwareSurfaceView view) {
		this.view = view;
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// The attribute list is key-value pairs ended by EGL_NONE; for example, clientVersion 2
		// asks for an OpenGL ES 2 context.
		int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, view.clientVersion, EGL10.EGL_NONE };
		// With version 0 a null list lets EGL pick its default, and passing EGL_NO_CONTEXT means
		// no context is shared.
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, view.clientVersion != 0 ? attribs : null);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
