package com.ixdano.stargraffiti;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part: starts MainActivity, gives its GraffitiView a surface as the system would
 * (created, then sized), and idles the main looper while the app's own render thread draws.
 */
class Host {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final GraffitiView view;
	final HostSurface.Holder holder;

	/** The last host started; a test that failed before its stop is stopped by the next start. */
	private static Host last;
	private boolean stopped;

	Host(int width, int height) {
		if (last != null && !last.stopped) {
			try {
				last.stop();
			} catch (IllegalArgumentException e) {
				// the receivers of a test that failed went with that test's application
			}
		}
		last = this;
		freshProcess();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.canvasView;
		holder = ((HostSurface) Shadow.extract(view)).holder;
		holder.pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		await(() -> mode() == 0);
	}

	/**
	 * Each launch here shares one process with the tests before it: the app's static engine and
	 * bitmaps are set back to how a new process has them.
	 */
	static void freshProcess() {
		try {
			for (String name : new String[] { "backBitmap", "defaultBack", "userBack", "paintBitmap", "cursorBitmap" }) {
				Field field = GraffitiView.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		((java.util.List<?>) get(engine(), "listeners")).clear();
		java.util.Arrays.fill((short[]) get(engine(), "particleAlpha"), (short) 0);
	}

	static Host start() {
		return new Host(1080, 1920);
	}

	static GraffitiEngine engine() {
		return (GraffitiEngine) get(null, GraffitiView.class, "stampManager");
	}

	/** Picks an options menu item, as the user does. */
	void pick(int item) {
		shadowOf(activity).clickMenuItem(item);
	}

	/** Taps the centre of toolbar box i (Color, Bright, StarInt, Speed, Undo, Menu) on the 1080-wide start. */
	void tool(int i) {
		tap((0.125f + 0.15f * i) * 1080, 165);
	}

	/** Taps the centre of menu box i (Clear, Save, Load, Share, Etc) on the 1080-wide start. */
	void menu(int i) {
		tap(942, 371 + 172.8f * i);
	}

	/** A stroke across the canvas from x0 to x1 at height y, in ten moves. */
	void swipe(float x0, float x1, float y) {
		touch(MotionEvent.ACTION_DOWN, x0, y);
		for (int k = 1; k <= 10; k++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y);
		}
		touch(MotionEvent.ACTION_UP, x1, y);
		idle(100);
	}

	void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(20);
		}
	}

	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// the looper's clock moves on with real time, so delayed posts come due as they would
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** A copy of what the surface shows, taken between two frames. */
	Bitmap snapshot() {
		idle(200);
		synchronized (holder) {
			return holder.pixels.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(100);
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(100);
	}

	int mode() {
		return (Integer) get(view, "mode");
	}

	/** Ends the surface, as the system does when the activity goes away. */
	void stop() {
		stopped = true;
		Thread renderer = (Thread) get(view, "thread");
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		controller.pause().stop().destroy();
		try {
			// the render thread ends after its frame; the next test's view shares its static bitmaps
			if (renderer != null) {
				renderer.join(2000);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object owner, String name) {
		return get(owner, owner.getClass(), name);
	}

	static Object get(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
