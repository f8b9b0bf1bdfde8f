/*
 * Drives the whole app through Host on a 1080 x 1920 surface: taps on the toolbar and menu boxes,
 * swipes across the canvas, then checks snapshot pixels and private fields read by reflection.
 * Each test gets its own Host in start, and stop ends its surface and render thread before the
 * next test begins. The engine is the single static one held by GraffitiView, so some checks
 * compare counts before and after an action.
 */
package com.ixdano.stargraffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-6 through MainActivity on a 1080 x 1920 surface: start, draw, colour, settings, undo, menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
	/**
	 * Made fresh for each test by start and ended by stop, even when the test fails.
	 */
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
		// 0x1e * 176 / 255 is 20 and 0x78 * 176 / 255 is 82, each allowed 6 either way.
		assertEquals(0x1e * 176 / 255, Color.red(back), 6);
		assertEquals(0x78 * 176 / 255, Color.blue(back), 6);
		// the toolbar's grey, between the ad's room and the canvas
		int bar = shown.getPixel(540, 240);
		// A grey has red close to green; it must also be brighter than the darkened background
		// below it.
		assertEquals(Color.red(bar), Color.green(bar), 4);
		assertTrue(Color.red(bar) > Color.red(back) + 20);
		ViewGroup root = (ViewGroup) host.view.getParent();
		// The banner is the second child of the view's parent.
		assertTrue(root.getChildAt(1) instanceof AdView);
	}

	/**
	 * The app keeps one engine for the process, so this reference sees what every Host's view
	 * draws into.
	 */
	static final GraffitiEngine engine = Host.engine();

	@Test
	public void swipeDrawsStarsAndPlaysCursorSounds() {
		// The pool only counts a sound as played once its sample is marked loaded, so wc1 is
		// marked loaded here.
		SoundPool pool = (SoundPool) Host.get(Host.get(host.view, "se"), "soundPool");
		shadowOf(pool).notifyResourceLoaded(R.raw.wc1, true);
		int before = host.snapshot().getPixel(500, 800);
		// the first cursor sound may play 400 ms after the title mode starts
		host.idle(400);
		host.swipe(300, 700, 800);
		assertTrue(engine.getCount() >= 20);
		Bitmap shown = host.snapshot();
		int changed = 0;
		// Checks 41 points from x 300 to 700 against the one pixel read at (500, 800) before the
		// swipe; more than half must differ.
		for (int x = 300; x <= 700; x += 10) {
			if (shown.getPixel(x, 800) != before) {
				changed++;
			}
		}
		assertTrue(changed > 20);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.wc1));
		// a swipe over the toolbar draws nothing
		int count = engine.getCount();
		host.swipe(300, 700, 200);
		assertEquals(count, engine.getCount());
	}

	@Test
	public void colourRingPicksTheSwatchAtTheTappedAngle() {
		// tool(0) taps at x 135, and mode 1 is the open colour ring.
		host.tool(0);
		assertEquals(1, host.mode());
		// the ring's centre is (540, 1096) and its radius 463; swatch i stands at 2 pi i / 16
		double angle = 2 * Math.PI * 5 / 16;
		// For swatch 5 the angle is 5 pi / 8, with cos about -0.383 and sin about 0.924, so the
		// tap lands near (363, 1524).
		host.tap((float) (540 + 463 * Math.cos(angle)), (float) (1096 + 463 * Math.sin(angle)));
		assertEquals(0, host.mode());
		host.swipe(300, 700, 900);
		byte[] brushes = (byte[]) Host.get(engine, "pointBrush");
		// The newest point, at head, carries the swatch index as its brush.
		assertEquals(5, brushes[(Integer) Host.get(engine, "head")]);
		// a tap off the ring closes the palette and keeps the colour
		host.tool(0);
		host.tap(540, 1096);
		assertEquals(0, host.mode());
		assertEquals((byte) 5, Host.get(host.view, "colorIndex"));
	}

	/**
	 * Scans a 60 x 65 box from x left and y 95 for any pixel with strong red and little blue, and
	 * stops at the first such pixel.
	 */
	boolean numberShown(int left) {
		Bitmap shown = host.snapshot();
		for (int x = left; x < left + 60; x++) {
			for (int y = 95; y < 160; y++) {
				int c = shown.getPixel(x, y);
				if (Color.red(c) > 180 && Color.blue(c) < 170) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void settingButtonsCycleAndShowTheirNumbers() {
		// the setting 0 is drawn as a 0
		assertTrue(numberShown(297));
		host.tool(1);
		assertEquals(1, Host.get(host.view, "brightIndex"));
		assertTrue(numberShown(297));
		// One press plus five more brings brightIndex back to 0, so it cycles through six values.
		for (int k = 0; k < 5; k++) {
			host.tool(1);
		}
		assertEquals(0, Host.get(host.view, "brightIndex"));
		host.tool(2);
		assertEquals(3, Host.get(host.view, "starIntensityIndex"));
		host.tool(3);
		assertEquals(1, Host.get(host.view, "clearBackIndex"));
		assertTrue(numberShown(626));
		// One press plus three more brings clearBackIndex back to 0, so it cycles through four
		// values.
		for (int k = 0; k < 3; k++) {
			host.tool(3);
		}
		assertEquals(0, Host.get(host.view, "clearBackIndex"));
	}

	@Test
	public void undoRemovesTheNewestStrokeAndBringsBackACleared() {
		host.swipe(200, 500, 700);
		int first = engine.getCount();
		host.swipe(200, 500, 1000);
		assertTrue(engine.getCount() > first);
		host.tool(4);
		// Undo takes away only the second stroke.
		assertEquals(first, engine.getCount());
		host.tool(5);
		host.menu(0);
		// Clear is menu box 0; it empties the engine and closes the menu.
		assertEquals(0, engine.getCount());
		assertEquals(0, host.mode());
		host.tool(4);
		// The undo after a clear brings back the whole cleared drawing, not one stroke.
		assertEquals(first, engine.getCount());
	}

	@Test
	public void menuOpensClosesAndOpensItsSubmenus() {
		host.tool(5);
		// Mode 3 is the open menu panel, drawn greenish at (850, 450).
		assertEquals(3, host.mode());
		int panel = host.snapshot().getPixel(850, 450);
		assertTrue(Color.green(panel) > Color.red(panel) + 20);
		// A tap off the panel closes it without clearing anything.
		host.tap(300, 1500);
		assertEquals(0, host.mode());
		assertEquals(0, engine.getCount());
		host.tool(5);
		// A second press on Menu closes it again.
		host.tool(5);
		assertEquals(0, host.mode());
		// Save, Load, Share and Etc open the options menu's submenus of 5, 5, 4 and 6 items
		int[] items = { 5, 5, 4, 6 };
		// menu(i) taps at x 942 and y 371 + 172.8 * i, so Save through Etc sit near y 544, 717,
		// 889 and 1062.
		for (int i = 1; i <= 4; i++) {
			host.tool(5);
			host.menu(i);
			assertEquals(0, host.mode());
			AlertDialog submenu = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(submenu.isShowing());
			assertEquals(items[i - 1], submenu.getListView().getAdapter().getCount());
			submenu.dismiss();
		}
	}
}
