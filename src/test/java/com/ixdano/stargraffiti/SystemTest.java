/*
 * Checks the app's system-facing jobs: picking a background image and its brightness, the sound
 * toggle, store links, the exit and review dialogs, screen broadcasts, shake input, and
 * SoundManager's playback rules. Most tests start and stop their own Host. picked answers the
 * image picker the way the system would, by registering a stream under a content Uri and handing
 * back RESULT_OK. Colours are compared channel by channel with a tolerance of 8, because
 * brightness scaling rounds.
 */
package com.ixdano.stargraffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Jobs 12-17 through MainActivity: background, sound, other apps and review, exit, screen, shake. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemTest {
	static final GraffitiEngine engine = Host.engine();

	/**
	 * Alpha is not compared; each of red, green and blue may differ by 8.
	 */
	static void assertColour(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 8);
		assertEquals(Color.green(expected), Color.green(actual), 8);
		assertEquals(Color.blue(expected), Color.blue(actual), 8);
	}

	/** The picker's result as the host hands it back: a content Uri whose stream holds the bytes. */
	static void picked(Host host, byte[] bytes) {
		// The app must have asked for any image with ACTION_GET_CONTENT.
		Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// The Uri's last segment is the byte count.
		Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
		shadowOf(host.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		shadowOf(host.activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * A PNG of one solid colour, at the given size.
	 */
	static byte[] png(int width, int height, int colour) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void backgroundIsPickedZoomedOrFittedResetAndBrightened() {
		Host host = Host.start();
		// 200 * 176 / 255 is 138, the red of the picture at the default brightness.
		int dark = Color.rgb(200 * 176 / 255, 0, 0);
		host.pick(R.id.change_back);
		picked(host, png(1000, 500, Color.rgb(200, 0, 0)));
		// zoom on: the wide picture is cropped to fill the surface
		Bitmap shown = host.snapshot();
		assertColour(dark, shown.getPixel(540, 400));
		assertColour(dark, shown.getPixel(540, 1200));
		// zoom off: fitted 540 px tall in the middle, with black bands
		host.pick(R.id.zoom_back);
		shown = host.snapshot();
		assertColour(Color.BLACK, shown.getPixel(540, 400));
		assertColour(dark, shown.getPixel(540, 1000));

		host.pick(R.id.change_back);
		// Three bytes decode to no bitmap; the app shows the out-of-memory toast and keeps the
		// earlier background.
		picked(host, new byte[] { 1, 2, 3 });
		host.awaitToast("Could not load the image (out of memory).");
		assertColour(dark, host.snapshot().getPixel(540, 1000));

		host.pick(R.id.change_back_brightness);
		AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) shadowOf(slider).getView()).setProgress(255);
		host.click(slider, DialogInterface.BUTTON_POSITIVE);
		assertColour(Color.rgb(200, 0, 0), host.snapshot().getPixel(540, 1000));
		host.pick(R.id.change_back_brightness);
		slider = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) shadowOf(slider).getView()).setProgress(0);
		host.click(slider, DialogInterface.BUTTON_NEGATIVE);
		// Cancel ignores the slider's new value.
		assertEquals(255, host.view.brightness);

		// Reset brings back the default art and brightness 176, so (540, 400) shows the art's
		// colour scaled by 176 / 255.
		host.pick(R.id.reset_back);
		assertEquals(176, host.view.brightness);
		assertColour(Color.rgb(0x1e * 176 / 255, 0x3c * 176 / 255, 0x78 * 176 / 255), host.snapshot().getPixel(540, 400));
		host.stop();
	}

	@Test
	public void aTallPictureIsCroppedOrFittedWithSideBands() {
		Host host = Host.start();
		// Full brightness, so the green is compared unscaled.
		host.view.brightness = 255;
		Bitmap tall = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.GREEN);
		host.view.setUserBackground(tall, null);
		// With zoom on, the picture is cropped to fill the width, so even x 10 is green.
		assertColour(Color.GREEN, host.snapshot().getPixel(10, 1000));
		host.pick(R.id.zoom_back);
		// fitted: 192 px wide in the middle of the 1080 px surface
		Bitmap shown = host.snapshot();
		assertColour(Color.BLACK, shown.getPixel(400, 1000));
		assertColour(Color.GREEN, shown.getPixel(540, 1000));
		host.stop();
	}

	/** Opens the options menu, as the menu key does, and reads the item's check. */
	static boolean checked(Host host, int item) {
		// The menu field is set once the options menu opens; it is closed again so the next pick
		// starts from a closed menu.
		host.activity.openOptionsMenu();
		boolean checked = ((Menu) Host.get(host.activity, "optionsMenu")).findItem(item).isChecked();
		host.activity.closeOptionsMenu();
		return checked;
	}

	@Test
	public void soundItemSilencesEffectsAndShowsItsCheck() {
		Host host = Host.start();
		SoundPool pool = (SoundPool) Host.get(Host.get(host.view, "se"), "soundPool");
		// Marks btn2 as loaded so that a play of it is recorded.
		shadowOf(pool).notifyResourceLoaded(R.raw.btn2, true);
		assertTrue(checked(host, R.id.sound));
		host.pick(R.id.sound);
		assertFalse(checked(host, R.id.sound));
		host.tool(1);
		// With sound off, a Bright press plays nothing.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.btn2));
		host.pick(R.id.sound);
		assertTrue(checked(host, R.id.sound));
		// Six presses cycle brightIndex round to where it began.
		for (int k = 0; k < 6; k++) {
			host.tool(1);
		}
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.btn2));
		host.stop();
	}

	static AlertDialog back(Host host) {
		// The back key goes to the view, which answers with the exit dialog.
		host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backAsksToExitAndNoGoesOnDrawing() {
		Host host = Host.start();
		AlertDialog exit = back(host);
		// Drawing stops while the exit dialog is open, and No starts the thread again.
		assertNull(Host.get(host.view, "thread"));
		assertTrue(exit.isShowing());
		host.click(exit, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(Host.get(host.view, "thread"));
		assertFalse(host.activity.isFinishing());
		host.click(back(host), DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.activity.isFinishing());
		host.stop();
	}

	@Test
	public void otherAppsOpensTheDeveloperPageOrToastsWhenNoneCan() {
		Host host = Host.start();
		host.pick(R.id.otherapps);
		assertEquals("market", shadowOf(host.activity).getNextStartedActivity().getData().getScheme());
		// With checkActivities on, a start that no activity can take fails, so the second pick
		// shows the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		host.pick(R.id.otherapps);
		assertEquals("Can't jump to the GooglePlay!", ShadowToast.getTextOfLatestToast());
		host.stop();
	}

	@Test
	public void everySixthLaunchAsksForAReviewBeforeExiting() {
		Context context = RuntimeEnvironment.getApplication();
		// With LaunchCnt preset to 4, this start is the one where Yes on exit asks for a review
		// instead of finishing.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LaunchCnt", 4).commit();
		Host host = Host.start();
		host.click(back(host), DialogInterface.BUTTON_POSITIVE);
		assertFalse(host.activity.isFinishing());
		AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
		host.click(review, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.ixdano.stargraffiti", store.getDataString());
		assertTrue(host.activity.isFinishing());
		host.stop();
		// Once the review has been asked for, ReqReview is stored as 1.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("ReqReview", 0));
	}

	@Test
	public void dialogAnswersTakeTheirBranches() {
		Host host = Host.start();
		// Cancel on the exit dialog finishes like Yes, unless a review is due
		host.view.onDialogResult("exit", DialogResult.Cancel);
		assertTrue(host.activity.isFinishing());
		host.stop();
		Host next = Host.start();
		// Cancel on the review dialog finishes too, counts one prompt and opens no store page.
		next.view.onDialogResult("go_to_review", DialogResult.Cancel);
		assertTrue(next.activity.isFinishing());
		assertEquals(1, Host.get(next.view, "reviewPromptCount"));
		assertNull(shadowOf(next.activity).getNextStartedActivity());
		next.stop();
	}

	/** Sends a system broadcast and tells whether the render thread runs after it. */
	static boolean drawingAfter(Host host, String action) {
		// Sent to the application, where the app's screen receivers listen; the short idle lets
		// them run.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		host.idle(50);
		return Host.get(host.view, "thread") != null;
	}

	@Test
	public void screenOffStopsDrawingAndScreenOnOrUnlockRestartsIt() {
		Host host = Host.start();
		assertFalse(drawingAfter(host, Intent.ACTION_SCREEN_OFF));
		assertTrue(drawingAfter(host, Intent.ACTION_SCREEN_ON));
		assertFalse(drawingAfter(host, Intent.ACTION_SCREEN_OFF));
		Context context = RuntimeEnvironment.getApplication();
		// Restricted input mode means the lock screen is up, so screen on alone does not restart
		// drawing, and only the unlock does.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertFalse(drawingAfter(host, Intent.ACTION_SCREEN_ON));
		assertTrue(drawingAfter(host, Intent.ACTION_USER_PRESENT));
		// After the unlock, no receiver for ACTION_USER_PRESENT is left registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());
		host.stop();
	}

	static void shake(Host host, float x, float y, float z) {
		// Hands an accelerometer reading of x, y and z straight to the activity.
		host.activity.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void aShakeRaisesTheStarsIntensityAndAStirDoesNot() {
		Host host = Host.start();
		// At rest, with gravity on z, this is the baseline.
		shake(host, 0, 0, 9.8f);
		float before = (Float) Host.get(engine, "intensity");
		shake(host, 0.5f, 0.5f, 9.8f);
		// A small stir of 0.5 on x and y leaves the intensity no higher.
		assertTrue((Float) Host.get(engine, "intensity") <= before);
		shake(host, 8, 8, 9.8f);
		// A shake of 8 on x and y lifts the intensity past 0.4.
		assertTrue((Float) Host.get(engine, "intensity") > 0.4f);
		host.stop();
	}

	@Test
	public void effectsWaitForTheirSampleAndKeepSilentInVibrateMode() {
		Context context = RuntimeEnvironment.getApplication();
		// A SoundManager on its own, with no Host or view.
		SoundManager sound = new SoundManager(context);
		sound.loadSounds();
		SoundPool pool = (SoundPool) Host.get(sound, "soundPool");
		// Both plays are asked for before either sample has loaded.
		sound.playSe(R.raw.btn1);
		sound.playSe(R.raw.btn3);
		shadowOf(pool).notifyResourceLoaded(R.raw.btn1, true);
		// Loading btn1 after the requests plays nothing, while loading btn3 plays btn3.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.btn1));
		shadowOf(pool).notifyResourceLoaded(R.raw.btn3, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.btn3));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// In vibrate mode even the loaded btn1 stays silent.
		sound.playSe(R.raw.btn1);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.btn1));
	}
}
