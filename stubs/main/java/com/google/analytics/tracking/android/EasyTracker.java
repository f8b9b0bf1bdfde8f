// Stand-in for Google Analytics v3's EasyTracker (an analytics service, not rebuilt here): it keeps the
// calls' shape, with the library's own member names, and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker a() {
		return instance;
	}

	public static Tracker b() {
		return tracker;
	}

	public void setContext(Context context) {
	}

	/** Activity start. */
	public void a(Activity activity) {
	}

	/** Activity stop. */
	public void b(Activity activity) {
	}
}
