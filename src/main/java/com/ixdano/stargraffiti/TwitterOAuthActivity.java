/*
 * Runs OAuth authorization in two steps. onCreate builds a client and starts RequestTokenTask,
 * which opens the authorization page. The redirect to the callback URL comes back through
 * onNewIntent, whose oauth_verifier goes to AccessTokenTask. Both tasks read and write this
 * activity's twitter, requestToken and callbackUrl fields.
 */
package com.ixdano.stargraffiti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOAuthActivity extends Activity {

	Twitter twitter;
	RequestToken requestToken;
	String callbackUrl;
	
	private void requestAuthorization() {
		new RequestTokenTask(this).execute();
	}
	
	void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}
	
	void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	void storeAccessToken(AccessToken accessToken) {
		TwitterUtils.storeAccessToken(this, accessToken);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackUrl = getString(R.string.twitter_callback_url);
		twitter = TwitterUtils.createTwitter(this);
		requestAuthorization();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Intents without data that starts with the configured callback URL are ignored.
		if (intent == null 
				|| intent.getData() == null
				|| !intent.getData().toString().startsWith(callbackUrl)) {
			return;
		}
		String verifier = intent.getData().getQueryParameter("oauth_verifier");
		new AccessTokenTask(this).execute(verifier);
	}
}
