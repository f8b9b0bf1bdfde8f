// Stand-in for AdMob's AdSize (an ad service, not rebuilt here); a is the 320 x 50 dp banner.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize a = new AdSize(320, 50);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
