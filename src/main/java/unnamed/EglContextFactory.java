/*
 * The render thread passes in its display and its chosen config. destroyContext receives the
 * context that createContext returned.
 */
package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates and destroys the EGL context of a SoftwareSurfaceView's RenderThread.
 */
public interface EglContextFactory {
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
