/*
 * First step of the OAuth flow. It fetches a request token off the UI thread and stores it in
 * TwitterOAuthActivity.requestToken for AccessTokenTask. It then opens the authorization URL in a
 * viewing activity.
 */
package com.ixdano.stargraffiti;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import twitter4j.TwitterException;

class RequestTokenTask extends AsyncTask<Void, Void, String> {

	final TwitterOAuthActivity activity;
	
	RequestTokenTask(TwitterOAuthActivity activity) {
		this.activity = activity;
	}
	
	protected String fetchAuthorizationUrl(Void... params) {
		String url = null;
		try {
			activity.requestToken = activity.twitter.getOAuthRequestToken(activity.callbackUrl);
			url = activity.requestToken.getAuthorizationURL();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	protected void openAuthorizationPage(String url) {
		// A TwitterException leaves the URL null, and then no page is started.
		if (url != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(i);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return fetchAuthorizationUrl(params);
	}

	@Override
	protected void onPostExecute(String url) {
		openAuthorizationPage(url);
	}
}
