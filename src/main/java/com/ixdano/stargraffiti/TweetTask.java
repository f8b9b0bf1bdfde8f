/*
 * Posts an image and message in the background through TwitterUtils with the activity's twitter
 * client. On completion it records the result code, toasts success for code 0 or failure with the
 * code, then dismisses the activity's dialog 0.
 */
package com.ixdano.stargraffiti;

import android.os.AsyncTask;

//使用Twitter
class TweetTask extends AsyncTask {
	final MainActivity activity;

	TweetTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The varargs array must really be a String[] for this cast, so the task has to be
		// executed with String arguments.
		return postTweet((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Integer) result);
	}

	/**
	 * params[0] is the file path and params[1] the message.
	 */
	protected Integer postTweet(String... params) {
		String filePath = params[0];
		String message = params[1];
		return TwitterUtils.postTweet(activity.twitter, filePath, message);
	}

	protected void showResult(Integer result) {
		com.google.analytics.tracking.android.n.b().a("proc", "tweet", "finished", Long.valueOf(result.intValue()));
		// Zero means success; any other code is appended to the failure text, for example "
		// (code:3)".
		if (result.intValue() == 0) {
			activity.showToast(activity.getString(R.string.tweet_succeeded));
		} else {
			activity.showToast(activity.getString(R.string.tweet_failed)
					+ " (code:" + result + ")");
		}
		activity.dismissDialog(0);
	}
}
