/*
 * Runs the slot save and load items and the settings kept across launches, through full app
 * starts. Each test starts and stops its own Host, and the engine is the app's shared static one.
 * Checks read the preference keys that saving writes, and set keys directly to test loading.
 */
package com.ixdano.stargraffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Jobs 7, 8 and 18 through MainActivity's options items, and the rules of storing a drawing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlotsTest {
	static final GraffitiEngine engine = Host.engine();

	@Test
	public void saveThenClearThenLoadBringsTheDrawingAndItsSettingsBack() {
		Host host = Host.start();
		host.swipe(200, 600, 700);
		host.swipe(200, 600, 1000);
		host.tool(1);
		int drawn = engine.getCount();
		host.pick(R.id.save2);
		// Mode 2 lasts while the slot is written; the toast comes once it is done and the mode is
		// back to 0.
		assertEquals(2, host.mode());
		host.awaitToast("Saved in slot 2.");
		assertEquals(0, host.mode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
		// The save2 item writes its keys with suffix 1.
		assertEquals(drawn, prefs.getInt("hisCnt1", 0));
		assertEquals(1, prefs.getInt("brightIdx1", 0));

		// Moves brightIndex to 2 before clearing, so the load must set it back to 1.
		host.tool(1);
		host.tool(5);
		host.menu(0);
		assertEquals(0, engine.getCount());
		host.pick(R.id.load2);
		// Loading runs off the main thread; the wait ends when the mode is 0 and points have come
		// back.
		host.await(() -> host.mode() == 0 && engine.getCount() > 0);
		assertEquals(drawn, engine.getCount());
		assertEquals(1, Host.get(host.view, "brightIndex"));
		// the loaded drawing replays: the fade starts again from 0
		assertTrue((Float) Host.get(host.view, "fade") < 1f);

		host.pick(R.id.load5);
		host.awaitToast("This slot is empty.");
		// The empty slot leaves the current drawing as it was.
		assertEquals(drawn, engine.getCount());
		host.stop();
	}

	@Test
	public void settingsAndPreferencesOutlastTheActivity() {
		Host host = Host.start();
		host.tool(1);
		// Two presses give brightIndex 2, and the sound item turns sound off.
		host.tool(1);
		host.pick(R.id.sound);
		File temp = new File(Environment.getExternalStorageDirectory(), "StarGraffiti/temp");
		temp.mkdirs();
		host.stop();
		// Stopping the activity removes the temp folder.
		assertFalse(temp.exists());

		Host next = Host.start();
		assertEquals(2, Host.get(next.view, "brightIndex"));
		assertEquals(false, Host.get(next.view, "isSound"));
		// Within this test, the second start reads a launch count of 2.
		assertEquals(2, Host.get(next.view, "launchCount"));
		next.stop();
	}

	@Test
	public void aStoredColourPastThePaletteFallsBackToTheFirst() {
		Host host = Host.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
		// 16 is one past the last palette index, 15, so it falls back to 0; the stored brightness
		// is still taken.
		prefs.edit().putInt("colorIdx7", 16).putInt("brightIdx7", 3).commit();
		host.view.loadSettings(7);
		assertEquals((byte) 0, Host.get(host.view, "colorIndex"));
		prefs.edit().putInt("colorIdx7", 15).commit();
		host.view.loadSettings(7);
		assertEquals((byte) 15, Host.get(host.view, "colorIndex"));
		assertEquals(3, Host.get(host.view, "brightIndex"));
		host.stop();
	}
}
