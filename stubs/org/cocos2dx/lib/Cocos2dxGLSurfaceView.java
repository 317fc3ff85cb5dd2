package org.cocos2dx.lib;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Plain stand-in of the Cocos2d-x engine's GL view: a plain SurfaceView with no GL thread and no
 * renderer. queueEvent runs the event at once on the calling thread, which here is the engine's.
 */
public class Cocos2dxGLSurfaceView extends SurfaceView {

	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	public void queueEvent(Runnable event) {
		event.run();
	}

	/** No EGL surface is made here, so the requested colour, depth and stencil sizes go unused. */
	public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
			int depthSize, int stencilSize) {
	}
}
