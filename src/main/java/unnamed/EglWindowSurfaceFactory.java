/*
 * Implements SurfaceFactory with the EGL10 calls for window surfaces: createSurface wraps the
 * native window object in a surface for the given display and config, and destroySurface releases
 * it.
 */
package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class EglWindowSurfaceFactory
        implements SurfaceFactory {
    @Override
    public EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWidget) {
        // A null attribute list requests the default surface attributes.
        return egl.eglCreateWindowSurface(display, config, nativeWidget, null);
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
