/*
 * Builds twitter4j clients from consumer credentials in string resources. It keeps the user's
 * access token in private shared preferences under "token" and "token_secret", and a token counts
 * as present only when both are stored. createTwitter attaches the stored token when there is one,
 * and postTweet posts a status with an image once the file exists.
 */
package com.ixdano.stargraffiti;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {

	/**
	 * ファイルができるまで待ってから画像付きでツイートする。
	 * @return 成功時は0、失敗時はステータスコード
	 */
	public static int postTweet(Twitter twitter,
			String filePath, String message) {
		int statusCode = 0;

		File file = new File(filePath);
		// Polls every 100 ms until the file appears, with no upper limit; an interrupt ends the
		// wait and returns 400.
		while (!file.exists()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return 400;
			}
		}
		StatusUpdate update = new StatusUpdate(message);
		update.media(file);
		System.gc();
		try {
			twitter.updateStatus(update);

		} catch (TwitterException e) {
			e.printStackTrace();
			// A TwitterException returns its status code in place of 0.
			statusCode = e.getStatusCode();

		}
		return statusCode;
	}

	public static Twitter createTwitter(Context context) {
		String key = context.getString(R.string.twitter_consumer_key);
		String secret = context.getString(R.string.twitter_consumer_secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(key, secret);
		if (hasAccessToken(context)) {
			twitter.setOAuthAccessToken(loadAccessToken(context));
		}
		return twitter;
	}
	
	public static void storeAccessToken(Context context, AccessToken accessToken) {
		Log.i("TwitterUtils","storeAccessToken!");
		SharedPreferences.Editor editor = 
				context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE).edit();
		editor.putString("token", accessToken.getToken());
		editor.putString("token_secret", accessToken.getTokenSecret());
		// commit writes synchronously, so hasAccessToken sees the token as soon as this returns,
		// as MainActivity relies on after authorization.
		editor.commit();
	}
	
	public static AccessToken loadAccessToken(Context context) {
		SharedPreferences pref = 
				context.getSharedPreferences("twitter_access_token", Context.MODE_PRIVATE);
		String token = pref.getString("token", null);
		String tokenSecret = pref.getString("token_secret", null);
		// If either value is missing the result is null, and hasAccessToken reports false.
		if (token != null && tokenSecret != null) {
			return new AccessToken(token, tokenSecret);
		} else {
			return null;
		}
	}
	
	public static boolean hasAccessToken(Context context) {
		return loadAccessToken(context) != null;
	}
}
