/*
 * Exchanges the OAuth verifier from the callback for an access token on a background thread. On
 * the UI thread it then either stores the token and finishes the owning TwitterOAuthActivity with
 * RESULT_OK, or shows a failure toast and finishes with RESULT_CANCELED. It uses the activity's
 * requestToken, which RequestTokenTask sets, so it must run after that task.
 */
package com.ixdano.stargraffiti;

import android.app.Activity;
import android.os.AsyncTask;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
	
	final TwitterOAuthActivity activity;
	
	AccessTokenTask(TwitterOAuthActivity activity) {
		this.activity = activity;
	}
	
	protected AccessToken fetchAccessToken(String... params) {
		AccessToken accessToken = null;
		// A missing verifier or a TwitterException leaves the result null, which handleAccessToken
		// treats as failure.
		if (params != null && params[0] != null) {
			try {
				accessToken = activity.twitter.getOAuthAccessToken(activity.requestToken, params[0]);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return accessToken;
	}
	
	protected void handleAccessToken(AccessToken accessToken) {
		if (accessToken != null) {
			activity.storeAccessToken(accessToken);
			activity.finishWithResult(Activity.RESULT_OK);
		} else {
			activity.showToast(activity.getString(R.string.oauth_failed));
			activity.finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	protected AccessToken doInBackground(String... params) {
		return fetchAccessToken(params);
	}

	@Override
	protected void onPostExecute(AccessToken accessToken) {
		handleAccessToken(accessToken);
	}
}
