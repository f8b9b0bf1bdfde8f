// Stand-in for Google Analytics v3's obfuscated event sender n: n.b() hands it out, a(...) sends nothing.
package com.google.analytics.tracking.android;

public class n {
	private static final n instance = new n();

	public static n b() {
		return instance;
	}

	/** Sends an event. */
	public void a(String category, String action, String label, Long value) {
	}
}
