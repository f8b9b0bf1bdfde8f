// Stand-in for the tracker that Google Analytics v3's EasyTracker.b() hands out: it sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
	}

	/** Campaign from a launch URI. */
	public void e(String path) {
	}

	/** Referrer from a launch URI. */
	public void d(String referrer) {
	}
}
