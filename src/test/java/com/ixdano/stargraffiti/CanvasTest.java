package com.ixdano.stargraffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1-6 through MainActivity on a 1080 x 1920 surface: start, draw, colour, settings, undo, menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
	Host host;

	@Before
	public void start() {
		host = Host.start();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void startShowsBackgroundToolbarAndBanner() {
		Bitmap shown = host.snapshot();
		// the portrait art, darkened by the default brightness 176
		int back = shown.getPixel(540, 1200);
		assertEquals(0x1e * 176 / 255, Color.red(back), 6);
		assertEquals(0x78 * 176 / 255, Color.blue(back), 6);
		// the toolbar's grey, between the ad's room and the canvas
		int bar = shown.getPixel(540, 240);
		assertEquals(Color.red(bar), Color.green(bar), 4);
		assertTrue(Color.red(bar) > Color.red(back) + 20);
		ViewGroup root = (ViewGroup) host.view.getParent();
		assertTrue(root.getChildAt(1) instanceof AdView);
	}
}
