package com.ixdano.stargraffiti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface: Robolectric's own holder locks no canvas, so this one locks a Canvas over a
 * Bitmap of the surface's size, as the system's surface would take the app's frames.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
	final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class Holder extends FakeSurfaceHolder {
		Bitmap pixels;

		@Override
		public Canvas lockCanvas() {
			return pixels == null ? null : new Canvas(pixels);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
