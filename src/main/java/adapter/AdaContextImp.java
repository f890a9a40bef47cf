/*
 * Runs a game loop on an Android SurfaceView and routes its input to the Manager. updateFrame and
 * paintFrame are called repeatedly by a loop outside this class. The UI-thread surface callbacks
 * store an event code in surfaceEvent and block on surfaceLock until paintFrame handles it, so the
 * EGL work happens inside paintFrame. Touch, key and accelerometer input go straight to the
 * Manager. paintFrame draws only while the surface is ready and the view is shown. updateFrame
 * runs the Manager's logic under updateLock, then sleeps so updates keep pace with the target
 * frame rate, snapping to a 60Hz grid measured from the last buffer swap.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContextImp extends SurfaceView implements AdaContext, SurfaceHolder.Callback {
	/**
	 * Static, so every instance shares it; it pairs each surface callback's wait with the notify
	 * in paintFrame.
	 */
	private static final Object surfaceLock = new Object();
	/**
	 * Held while the Manager updates and while it destroys GL resources, so the two never overlap.
	 */
	private static final Object updateLock = new Object();
	private SensorEventListener listener = null;
	private SurfaceHolder holder;
	private SensorManager seManager = null;
	private Manager manager;
	private Sensor sensor = null;
	private AdaGL adagl;
	private int screenW;
	private int screenH;
	private boolean runable = true;
	private int[] info = new int[3];
	private volatile long lastPaintTime = 0;
	private GLContext context;
	private AdaApplicationImp adaApplication;
	private boolean eyeable;
	private boolean drawable;
	/**
	 * -1 right after a paint; the first idle frame only sets it to 0, and later idle frames sleep
	 * 4 ms each.
	 */
	private int paintState = -1;
	private long lastKeyCode = 0;
	private long lastKeyTime = 0;
	/**
	 * Pending surface event: 0 none, 1 created, 2 destroyed, 3 changed.
	 */
	private int surfaceEvent;
	private int updateTime;
	private int paintTime;
	private int fps;

	public AdaContextImp(AdaApplicationImp adaApplication) {

		super(adaApplication);
		// The local variable, not the field, is what the sensor listener below captures.
		Manager manager = adaApplication.initManager(this);
		this.adaApplication = adaApplication;
		this.manager = manager;

		//重力感应监听
		seManager = (SensorManager) adaApplication.getSystemService(Context.SENSOR_SERVICE);
		sensor = seManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		listener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				manager.gravityChanged(event.values[0], event.values[1], event.values[2]);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				//ignored
			}
		};
		// Stays registered until destroy() unregisters it.
		seManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);

		holder = getHolder();
		holder.addCallback(this);

		this.setFocusableInTouchMode(true);
		this.setFocusable(true);
	}

	/**
	 * Sleeps in 1 ms steps until the wall clock passes now + i; zero or negative i returns at
	 * once, and an interrupt ends the wait early.
	 */
	private void delay(long i) {
		try {
			long end = System.currentTimeMillis() + i;
			while (System.currentTimeMillis() < end)
				Thread.sleep(1);
		} catch (Exception e) {
			//ignored
		}
	}

	/**
	 * Builds the AdaGL only once, with the first measured screen size; later size changes keep it.
	 */
	private void onSurfaceChanged() {
		if (adagl != null)
			return;
		System.out.println("onSurfaceChanged");
		adagl = new AdaGL(screenW, screenH);
	}

	/**
	 * The EGL context is built once, but a fresh window surface is made for every created surface,
	 * then cleared to opaque black.
	 */
	private void onSurfaceCreated() {
		if (context == null) {
			System.out.println("onSurfaceCreated");
			// 4 = EGL_OPENGL_ES2_BIT
			context = new GLContext(new int[]{EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE});
		}
		context.createSurface(holder);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DITHER);
	}

	/**
	 * Does nothing while runable is true, so a surface loss during normal running keeps the
	 * context and AdaGL; only destroy(), which clears runable first, releases them.
	 */
	private void onSurfaceDestroyed() {
		if (runable)
			return;
		System.out.println("onSurfaceDestroyed");
		synchronized (updateLock) {
			manager.destroyEGL(adagl);
		}
		adagl = null;
		context.destroy();
	}

	/**
	 * Blocks the calling surface callback until paintFrame resets surfaceEvent and calls notify.
	 */
	private void waitSurfaceEvent(int event) {
		try {
			synchronized (surfaceLock) {
				surfaceEvent = event;
				surfaceLock.wait();
			}
		} catch (Exception e) {
			//ignored
		}
	}

	/**
	 * runable must be cleared before onSurfaceDestroyed, or that call would return without
	 * releasing GL state.
	 */
	public void destroy() {
		seManager.unregisterListener(listener);
		runable = false;
		onSurfaceDestroyed();
		manager.destroy();
	}

	@Override
	public void exitApplication() {
		adaApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adaApplication.exitConfirm();
			}
		});
	}

	@Override
	public Object getProperty(String key) {
		return null;
	}

	@Override
	public int[] getRunInfo() {
		// Returns the same array each time, overwritten as [update ms, paint ms, fps].
		info[0] = updateTime;
		info[1] = paintTime;
		info[2] = fps;
		return info;
	}

	@Override
	public int[] getScreenSize() {
		return new int[]{screenW, screenH};
	}

	public void hideNotify() {
		manager.hideNotify();
		eyeable = false;
	}

	/**
	 * A release arriving under 2 ms after a press of the same code is posted 50 ms later through a
	 * Handler, so the Manager sees a short press rather than both in one instant; e.g. press at
	 * 1000, release at 1001 gives keyReleased about 50 ms later.
	 */
	public void onKeyEvent(final int code, boolean pressed) {
		final long current = System.currentTimeMillis();
		if (!pressed) {
			if (current - lastKeyTime < 2 && code == lastKeyCode) {
				new Handler() {
					public void handleMessage(Message msg) {
						manager.keyReleased(code);
					}
				}.sendEmptyMessageDelayed(0, 50);
			} else {
				manager.keyReleased(code);
			}
		} else {
			lastKeyCode = code;
			lastKeyTime = current;
			manager.keyPressed(code);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down and up report only the pointer at the action index, a move reports every pointer,
		// and a cancel releases every pointer; true is returned so the view consumes all touches.
		int pos, action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				pos = event.getActionIndex();
				manager.pointerPressed(event.getPointerId(pos), event.getX(pos), event.getY(pos));
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0, size = event.getPointerCount(); i < size; i++)
					manager.pointerDragged(event.getPointerId(i), event.getX(i), event.getY(i));
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				pos = event.getActionIndex();
				manager.pointerReleased(event.getPointerId(pos), event.getX(pos), event.getY(pos));
				break;
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0, size = event.getPointerCount(); i < size; i++)
					manager.pointerReleased(event.getPointerId(i), event.getX(i), event.getY(i));
				break;
		}
		return true;
	}

	/**
	 * A pending surface event is handled before drawing, and its waiting callback is released only
	 * after the handling finishes. E.g. a surfaceChanged call stores 3, so this call runs
	 * onSurfaceChanged, sets drawable, then notifies.
	 */
	public void paintFrame() {
		if (surfaceEvent > 0) {
			switch (surfaceEvent) {
				case 1:
					onSurfaceCreated();
					break;
				case 2:
					onSurfaceDestroyed();
					drawable = false;
					break;
				case 3:
					onSurfaceChanged();
					drawable = true;
					break;
			}
			synchronized (surfaceLock) {
				surfaceEvent = 0;
				surfaceLock.notify();
			}
		}
		long now = System.currentTimeMillis();
		if (drawable && eyeable) {
			// The Manager can skip a frame by returning false, which leaves lastPaintTime and
			// paintState unchanged.
			if (manager.requirePaint()) {
				manager.paintFrame(adagl);
				adagl.flush();
				// Counts painting and flushing only, not the buffer swap.
				paintTime = (int) (System.currentTimeMillis() - now);
				context.swap();
				lastPaintTime = System.currentTimeMillis();
				paintState = -1;
			}
		} else {
			if (paintState < 0)
				paintState = 0;
			else
				delay(4);
		}
	}

	@Override
	public boolean platformRequest(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Opens the URL with ACTION_VIEW through the activity and returns true whatever happens.
		adaApplication.startActivity(intent);
		return true;
	}

	public void showNotify() {
		manager.showNotify();
		eyeable = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The size is captured only on the first change. The point starts as the callback size and
		// keeps whatever ScreenUtil.getScreenSize leaves in it.
		if (screenW == 0 && screenH == 0) {
			Point point = new Point(width, height);
			ScreenUtil.getScreenSize(this.getContext(), point);
			screenW = point.x;
			screenH = point.y;
		}
		waitSurfaceEvent(3);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		waitSurfaceEvent(1);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		waitSurfaceEvent(2);
	}

	/**
	 * Worked example: fps 60 gives t = 1000/60 = 16. With lastPaintTime 1000 and now 1005, next is
	 * 1021. vsync steps 1017.67 (distance 3.33), then 1034.33 (distance 13.33, larger), so next
	 * becomes 1017.67. The sleep then lasts until about 1017.
	 */
	public void updateFrame() {
		long now = System.currentTimeMillis();
		int fps = this.fps = manager.getFramePerSecond();
		int t = 1000 / fps;
		double next;
		// The grid starts 1 ms after the last swap; the first step of the loop adds one 16.67 ms
		// period.
		double vsync = lastPaintTime + 1;
		if ((fps == 30 || fps == 60) && lastPaintTime > 0) {
			// align the next update with the 60Hz vsync grid based on the last swap
			next = t + (double) now;
			double d, min = 9999999d;
			while (true) {
				vsync += 16.666666;
				d = Math.abs(next - vsync);
				if (d > min) {
					next = vsync - 16.666666;
					break;
				}
				min = d;
			}
		} else {
			next = t + (double) now;
		}
		synchronized (updateLock) {
			manager.updateFrame();
		}
		long end = System.currentTimeMillis();
		updateTime = (int) (end - now);
		// If the update overran next, the difference is zero or negative and delay returns
		// immediately.
		delay((long) next - end);
	}

	/**
	 * Holds one EGL display, config and ES 2 context for the view's lifetime, replacing only the
	 * window surface each time the view's surface is recreated.
	 */
	private static class GLContext {
		private EGLContext context;
		private EGLSurface surface;
		private EGLConfig eglConfig;
		private EGL10 egl;
		private EGLDisplay display;

		public GLContext(int[] configAttribs) {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			egl.eglInitialize(display, version);
			EGLConfig[] configs = new EGLConfig[1];
			int[] num = new int[1];
			// Takes only the first config matching the attributes.
			egl.eglChooseConfig(display, configAttribs, configs, 1, num);
			eglConfig = configs[0];
			int[] attributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes);
		}

		public GL createSurface(SurfaceHolder holder) {
			// Unbinds and destroys the previous surface before binding a new one to the same
			// context.
			if (surface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
			}
			surface = egl.eglCreateWindowSurface(display, eglConfig, holder, null);
			egl.eglMakeCurrent(display, surface, surface, context);
			return context.getGL();
		}

		/**
		 * Each handle is nulled once released, so a second call does nothing.
		 */
		public void destroy() {
			if (surface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = null;
			}
			if (context != null) {
				egl.eglDestroyContext(display, context);
				context = null;
			}
			if (display != null) {
				egl.eglTerminate(display);
				display = null;
			}
		}

		public void swap() {
			egl.eglSwapBuffers(display, surface);
		}
	}

}
