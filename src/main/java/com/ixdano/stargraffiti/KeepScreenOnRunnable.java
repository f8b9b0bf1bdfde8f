/*
 * Applies the view's sleeping flag to the hosting window, clearing keep-screen-on while sleeping
 * and setting it otherwise; the view's context must be an Activity for the cast.
 */
package com.ixdano.stargraffiti;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

class KeepScreenOnRunnable implements Runnable {
	final GraffitiView view;

	KeepScreenOnRunnable(GraffitiView view) {
		this.view = view;
	}

	@Override
	public void run() {
		Window window = ((Activity) view.getContext()).getWindow();
		if (view.sleeping) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

}
