/*
 * Selects an EGL framebuffer config in two passes. eglChooseConfig first narrows the display's
 * configs to those meeting the requested sizes as minimums. chooseConfig then walks them in EGL's
 * order and keeps the first one whose color and alpha sizes are exact and whose depth and stencil
 * are at least the request. The view's clientVersion decides whether only OpenGL ES 2 renderable
 * configs are asked for.
 */
package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the first EGL config with exactly the given color and alpha sizes and at least the given
 * depth and stencil sizes.
 */
class SizeConfigChooser implements EglConfigChooser {
	private static final int EGL_OPENGL_ES2_BIT = 4;
	final SoftwareSurfaceView view;
	private final int red, green, blue, alpha, depth, stencil;

	SizeConfigChooser(SoftwareSurfaceView view, int red, int green, int blue, int alpha, int depth, int stencil) {
		this.view = view;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.depth = depth;
		this.stencil = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] spec = view.clientVersion == 2
				? new int[] { EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue, EGL10.EGL_ALPHA_SIZE, alpha,
						EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE }
				: new int[] { EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue, EGL10.EGL_ALPHA_SIZE, alpha,
						EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_NONE };
		int[] count = new int[1];
		// The first call passes no array and only fills count. A failed call or zero matches ends
		// here.
		if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
			throw new IllegalArgumentException("No configs match configSpec");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, spec, configs, count[0], count);
		for (EGLConfig config : configs) {
			// eglChooseConfig treats sizes as minimums and may list larger formats first, so
			// exactness is checked here. Asking for 5,6,5,0 rejects an 8,8,8,8 config and keeps a
			// 5,6,5,0 one.
			if (attribute(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth && attribute(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil
					&& attribute(egl, display, config, EGL10.EGL_RED_SIZE) == red && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
					&& attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue && attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
				return config;
			}
		}
		throw new IllegalArgumentException("No config chosen");
	}

	private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int name) {
		int[] value = new int[1];
		// A failed query reads as 0, so such a config fails every exact check unless the requested
		// size is also 0.
		return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : 0;
	}
}
