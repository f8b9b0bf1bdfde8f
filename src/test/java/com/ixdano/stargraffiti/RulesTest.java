/*
 * Checks the engine's point, stroke and undo rules on a GraffitiEngine made for each test, not the
 * app's shared one, and checks SpriteRenderer's hit test on a hand-made layout. store runs a save
 * or load in two steps: the engine's post on the main looper, then the job on its worker, which is
 * then shut down and awaited. Because the worker is shut down after each store, a second store
 * needs a new engine.
 */
package com.ixdano.stargraffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The rules the canvas jobs rest on: the engine's points, strokes and undo, and the buttons' hit boxes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static GraffitiEngine engine() {
		// A new engine, sized and emptied, with no Host and no render thread.
		GraffitiEngine engine = new GraffitiEngine();
		// minSide 800 gives a spacing of 10 px
		engine.setSize(0, 0, 800, 800, 800, 800);
		engine.clearStrokes();
		return engine;
	}

	@Test
	public void addPointFillsGapsAtTheSpacingAndStartsNewStrokesWithOnePoint() {
		GraffitiEngine engine = engine();
		// Keeps the engine's own array, so the checks below see the points that are added later.
		int[][] points = (int[][]) Host.get(engine, "points");
		engine.addPoint(100, 100, (byte) 1);
		// The first point of a stroke leaves the count at 0.
		assertEquals(0, engine.getCount());
		engine.addPoint(135, 100, (byte) 1);
		// The 35 px gap at a spacing of 10 gives three points: the first at 111, a third of the
		// way, and the last at 135.
		assertEquals(3, engine.getCount());
		assertEquals(111, points[1][0]);
		assertEquals(135, points[3][0]);
		// a move shorter than the spacing adds nothing
		engine.addPoint(140, 100, (byte) 1);
		assertEquals(3, engine.getCount());
		// after markStroke the next point, however far, is one point of a new stroke
		engine.markStroke();
		engine.addPoint(500, 500, (byte) 1);
		assertEquals(4, engine.getCount());
		// The new point is at index 4 and belongs to stroke 1, the second stroke.
		assertEquals(1, ((short[]) Host.get(engine, "pointStroke"))[4]);
	}

	@Test
	public void undoRestoresAFinishedDrawingUnlessAPointCameAfter() {
		GraffitiEngine engine = engine();
		engine.addPoint(100, 100, (byte) 1);
		// 100 px at a 10 px spacing gives a count of 10.
		engine.addPoint(200, 100, (byte) 1);
		engine.markStroke();
		engine.finishStroke();
		// finishStroke empties the count but keeps it, so the undo below brings back all 10.
		assertEquals(0, engine.getCount());
		engine.undo();
		assertEquals(10, engine.getCount());
		// a point after finishStroke drops the kept count: undo takes away the newest stroke
		engine.finishStroke();
		engine.addPoint(300, 300, (byte) 1);
		// These 50 px give 5 points, and once a point has come the kept count is gone.
		engine.addPoint(350, 300, (byte) 1);
		engine.markStroke();
		engine.undo();
		assertEquals(0, engine.getCount());
		engine.undo();
		// A second undo finds nothing left, and the drawing finished earlier does not come back.
		assertEquals(0, engine.getCount());
	}

	@Test
	public void markStrokeSpendsAnIdOnlyOnAStrokeWithPoints() {
		GraffitiEngine engine = engine();
		// Two marks with no points between them leave strokeId at 0.
		engine.markStroke();
		engine.markStroke();
		assertEquals((short) 0, Host.get(engine, "strokeId"));
		engine.addPoint(100, 100, (byte) 1);
		engine.addPoint(150, 100, (byte) 1);
		engine.markStroke();
		// Only the first of these two marks follows new points, so strokeId goes up once.
		engine.markStroke();
		assertEquals((short) 1, Host.get(engine, "strokeId"));
	}

	@Test
	public void aPointOnAButtonsEdgeIsOutsideIt() {
		SpriteRenderer renderer = new SpriteRenderer();
		// The box's x is 0.25 * 480 = 120 with width 120, and its y is 40 + 0.5 * 480 = 280 with
		// height 120.
		renderer.setLayout(0, 40, 480, 480, 480, 560);
		renderer.buttons.add(new UiButton("Undo", "", 0.25f, 0.5f, 0.25f, 0.25f, false));
		// the box spans x 120..240 and y 280..400
		assertNull(renderer.getPressedButton(120, 300));
		assertEquals("Undo", renderer.getPressedButton(121, 281));
		assertEquals("Undo", renderer.getPressedButton(239, 399));
		assertNull(renderer.getPressedButton(240, 300));
		assertNull(renderer.getPressedButton(200, 280));
		assertNull(renderer.getPressedButton(200, 400));
	}

	/** Runs a save or load as the app does: the engine's post, then its worker. */
	static void store(GraffitiEngine engine, int slot, StorageMode mode) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// start returns true when the job has begun, and idling the looper lets the engine's post
		// run.
		assertTrue(engine.start(slot, context, mode));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// shutdown lets the worker finish its job, then refuse any new one.
		engine.worker.shutdown();
		assertTrue(engine.worker.awaitTermination(10, TimeUnit.SECONDS));
	}

	@Test
	public void aDrawingPastTheRingsEndSurvivesSaveAndLoad() throws Exception {
		GraffitiEngine engine = engine();
		engine.addPoint(10, 10, (byte) 3);
		// 52 sweeps of 78 points each run past the ring's 4000 slots
		for (int k = 0; k < 52; k++) {
			engine.addPoint(k % 2 == 0 ? 790 : 10, 10 + k, (byte) 3);
		}
		int head = (Integer) Host.get(engine, "head");
		assertTrue(head < 100);
		int[][] points = (int[][]) Host.get(engine, "points");
		int count = engine.getCount();
		store(engine, 2, StorageMode.save);

		GraffitiEngine loaded = engine();
		store(loaded, 2, StorageMode.load);
		assertEquals(head, Host.get(loaded, "head"));
		assertEquals(count, loaded.getCount());
		int[][] back = (int[][]) Host.get(loaded, "points");
		// Walks back from head over count + 1 slots, wrapping modulo 4000, and compares each point
		// in the saved engine with the loaded one.
		for (int k = 0; k <= count; k++) {
			int i = (head - k + 4000) % 4000;
			assertArrayEquals(points[i], back[i]);
		}
		// an empty slot loads nothing
		assertFalse(loaded.start(4, RuntimeEnvironment.getApplication(), StorageMode.load));
	}

	@Test
	public void versionZeroDataMapsItsLevelsToColours() throws Exception {
		// Slot 6 holds one older-format stroke of two points, with levels 4 and 8.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("hisCnt6", 1).putInt("hisIdx6", 1)
				.putInt("x6_0", 5).putInt("c6_0", 4).putInt("x6_1", 9).putInt("c6_1", 8).commit();
		GraffitiEngine engine = engine();
		store(engine, 6, StorageMode.load);
		byte[] brushes = (byte[]) Host.get(engine, "pointBrush");
		assertEquals(5, brushes[0]);
		// The levels 4 and 8 must load as brushes 5 and 13.
		assertEquals(13, brushes[1]);
	}
}
