/*
 * Runs the app's share items against a local Twitter server, started once for the class. Each test
 * starts its own Host and draws one stroke, so there is always a picture to save. Pictures go to
 * an app folder on external storage, and started() polls for the activities the app launches.
 * signIn plays the parts of the OAuth screen and the browser. The server's list of posts grows
 * across tests, so each test counts from the size before it acts.
 */
package com.ixdano.stargraffiti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import twitter4j.auth.AccessToken;
import twitterserver.TwitterServer;

/** Jobs 9, 10 and 11 through MainActivity's share items, with Twitter's stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	/**
	 * Shared by every test in the class; its posts list keeps everything posted so far.
	 */
	static TwitterServer server;
	Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TwitterServer.start();
	}

	@Before
	public void start() {
		host = Host.start();
		// One stroke, so the saved pictures have something drawn in them.
		host.swipe(200, 600, 800);
	}

	@After
	public void stop() {
		host.stop();
	}

	File appFolder() {
		return new File(Environment.getExternalStorageDirectory(), "StarGraffiti");
	}

	Intent started() {
		// A one-slot array, because the lambda cannot assign a local, and await keeps the first
		// intent that is not null.
		Intent[] next = new Intent[1];
		host.await(() -> (next[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void galleryGetsAJpegAndAMediaStoreEntry() throws Exception {
		// a plain file where the app's folder goes: the save fails, and the user is told so
		assertTrue(appFolder().createNewFile());
		host.pick(R.id.save_image);
		host.awaitToast("Could not save the picture.");
		// Deleting the plain file lets the next save make the folder.
		assertTrue(appFolder().delete());
		host.pick(R.id.save_image);
		File[] jpegs = appFolder().listFiles((dir, name) -> name.endsWith(".jpg"));
		// Exactly one JPEG, because the failed save left none.
		assertEquals(1, jpegs.length);
		Bitmap picture = BitmapFactory.decodeFile(jpegs[0].getPath());
		assertEquals(1080, picture.getWidth());
		// The saved picture is 273 px shorter than the surface.
		assertEquals(1920 - 273, picture.getHeight());
		// The first insert the resolver saw is the gallery entry for this file.
		ContentValues entry = shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0)
				.getContentValues();
		assertEquals(jpegs[0].getPath(), entry.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/jpeg", entry.getAsString(MediaStore.Images.Media.MIME_TYPE));
		host.awaitToast("The picture was saved to the gallery.");
	}

	@Test
	public void lineAndMailCarryTheSavedPicture() {
		host.pick(R.id.post_line);
		Intent line = started();
		// The data string is a fixed scheme prefix followed by a path in the app's temp folder;
		// the next check strips the prefix and needs a real file there.
		assertTrue(line.getDataString().startsWith("line://msg/image" + appFolder() + "/temp/"));
		assertTrue(new File(line.getDataString().substring("line://msg/image".length())).isFile());
		host.pick(R.id.send_mail);
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).isFile());
		// The mail text starts with a blank line and a tag line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n[StarGraffiti]\n"));
	}

	/** Picks the Twitter item, types the text and presses OK. */
	AlertDialog tweet(String text) {
		host.pick(R.id.post_twitter);
		// The latest dialog is the tweet dialog, whose view is the text field.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		host.click(dialog, DialogInterface.BUTTON_POSITIVE);
		return dialog;
	}

	/**
	 * The host's part of signing in: starts the OAuth screen that MainActivity asked for, follows
	 * the authorize page's redirect as a browser would, and hands the callback to the screen.
	 */
	void signIn(boolean withVerifier) throws Exception {
		// The app asked for the OAuth screen with a result, and that request also heads the list
		// of plain starts, where it is taken off so that started() sees the browser intent next.
		Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(TwitterOAuthActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(request, shadowOf(host.activity).getNextStartedActivity());
		ActivityController<TwitterOAuthActivity> oauth =
				Robolectric.buildActivity(TwitterOAuthActivity.class, request).setup();
		// The OAuth screen opens the authorize page in a browser; with redirects off, the Location
		// header holds the callback.
		HttpURLConnection page = (HttpURLConnection) new URL(started().getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback.startsWith("stargraffiti://twitter?"));
		if (!withVerifier) {
			// Drops the verifier and all that follows it.
			callback = callback.replaceAll("&oauth_verifier=.*", "");
		}
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		host.await(() -> oauth.get().isFinishing());
		// Hands the OAuth screen's result code back to the main activity, as the system does when
		// that screen finishes.
		shadowOf(host.activity).receiveResult(request, shadowOf(oauth.get()).getResultCode(), null);
	}

	@Test
	public void tweetSignsInOnceThenPostsTextAndPicture() throws Exception {
		// 141 NUL characters, each replaced by x, give one character past the limit.
		AlertDialog dialog = tweet(new String(new char[141]).replace('\0', 'x'));
		host.awaitToast("The tweet is longer than 140 characters.");
		assertTrue(dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText("My stars");
		host.click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Valid text closes the dialog and starts the post.
		assertFalse(dialog.isShowing());
		int posted = server.posts.size();
		// No token is stored yet, so the post waits for the sign-in.
		signIn(true);
		host.awaitToast("Tweet sent.");
		assertTrue(TwitterUtils.hasAccessToken(host.activity));
		TwitterServer.Post post = server.posts.get(posted);
		assertEquals("My stars", post.text);
		File[] shared = new File(appFolder(), "temp").listFiles();
		// The uploaded media are the bytes of the file that the share wrote to the temp folder.
		assertArrayEquals(Files.readAllBytes(shared[0].toPath()), post.media);

		// a later post goes out without signing in again
		tweet("Again");
		host.await(() -> server.posts.size() == posted + 2);
		// The stored token is used again, so no activity is started.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		assertEquals("Again", server.posts.get(posted + 1).text);

		// a refused post shows its status code
		server.revokeAccess();
		tweet("Refused");
		host.awaitToast("Tweet failed. (code:401)");
		assertEquals(posted + 2, server.posts.size());
	}

	@Test
	public void aFailedSignInDropsThePost() throws Exception {
		int posted = server.posts.size();
		tweet("Lost");
		signIn(false);
		host.awaitToast("Twitter sign-in failed.");
		assertFalse(TwitterUtils.hasAccessToken(host.activity));
		// A failed sign-in drops the text that was waiting for it.
		assertNull(Host.get(host.activity, "pendingMessage"));
		// Waits so that a late post would show up in the count.
		host.idle(300);
		assertEquals(posted, server.posts.size());
	}

	@Test
	public void aStoredTokenNeedsBothItsParts() {
		// A token with no secret beside it does not count as stored.
		host.activity.getSharedPreferences("twitter_access_token", Activity.MODE_PRIVATE).edit()
				.putString("token", "access-0").commit();
		assertFalse(TwitterUtils.hasAccessToken(host.activity));
		TwitterUtils.storeAccessToken(host.activity, new AccessToken("access-0", "secret-0"));
		assertEquals("secret-0", TwitterUtils.loadAccessToken(host.activity).getTokenSecret());
	}

	@Test
	public void theOAuthScreenTakesOnlyItsCallback() {
		// Started with no extras; started() then takes off the browser intent that the screen
		// opens.
		ActivityController<TwitterOAuthActivity> oauth = Robolectric.buildActivity(TwitterOAuthActivity.class).setup();
		started();
		// A link that is not the app's callback, and an intent with no data, are both ignored, so
		// the screen stays open.
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/?oauth_verifier=v")));
		oauth.newIntent(new Intent(Intent.ACTION_MAIN));
		host.idle(300);
		assertFalse(oauth.get().isFinishing());
		// with no verifier the exchange is not tried at all
		assertNull(new AccessTokenTask(oauth.get()).fetchAccessToken((String) null));
	}
}
