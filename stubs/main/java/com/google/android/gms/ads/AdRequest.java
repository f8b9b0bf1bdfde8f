// Stand-in for AdMob's AdRequest: the Builder's a() builds an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest a() {
			return new AdRequest();
		}
	}
}
