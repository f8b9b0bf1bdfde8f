package com.ixdano.stargraffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the canvas jobs rest on: the engine's points, strokes and undo, and the buttons' hit boxes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static GraffitiEngine engine() {
		GraffitiEngine engine = new GraffitiEngine();
		// minSide 800 gives a spacing of 10 px
		engine.setSize(0, 0, 800, 800, 800, 800);
		engine.clearStrokes();
		return engine;
	}

	@Test
	public void addPointFillsGapsAtTheSpacingAndStartsNewStrokesWithOnePoint() {
		GraffitiEngine engine = engine();
		int[][] points = (int[][]) Host.get(engine, "points");
		engine.addPoint(100, 100, (byte) 1);
		assertEquals(0, engine.getCount());
		engine.addPoint(135, 100, (byte) 1);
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
		assertEquals(1, ((short[]) Host.get(engine, "pointStroke"))[4]);
	}

	@Test
	public void undoRestoresAFinishedDrawingUnlessAPointCameAfter() {
		GraffitiEngine engine = engine();
		engine.addPoint(100, 100, (byte) 1);
		engine.addPoint(200, 100, (byte) 1);
		engine.markStroke();
		engine.finishStroke();
		assertEquals(0, engine.getCount());
		engine.undo();
		assertEquals(10, engine.getCount());
		// a point after finishStroke drops the kept count: undo takes away the newest stroke
		engine.finishStroke();
		engine.addPoint(300, 300, (byte) 1);
		engine.addPoint(350, 300, (byte) 1);
		engine.markStroke();
		engine.undo();
		assertEquals(0, engine.getCount());
		engine.undo();
		assertEquals(0, engine.getCount());
	}

	@Test
	public void markStrokeSpendsAnIdOnlyOnAStrokeWithPoints() {
		GraffitiEngine engine = engine();
		engine.markStroke();
		engine.markStroke();
		assertEquals((short) 0, Host.get(engine, "strokeId"));
		engine.addPoint(100, 100, (byte) 1);
		engine.addPoint(150, 100, (byte) 1);
		engine.markStroke();
		engine.markStroke();
		assertEquals((short) 1, Host.get(engine, "strokeId"));
	}

	@Test
	public void aPointOnAButtonsEdgeIsOutsideIt() {
		SpriteRenderer renderer = new SpriteRenderer();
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
}
