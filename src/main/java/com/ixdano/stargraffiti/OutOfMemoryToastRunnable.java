/*
 * Shows a short toast, in the view's context, saying the background could not be drawn for lack of
 * memory.
 */
package com.ixdano.stargraffiti;

import android.widget.Toast;

class OutOfMemoryToastRunnable implements Runnable {
	final GraffitiView view;

	OutOfMemoryToastRunnable(GraffitiView view) {
		this.view = view;
	}

	@Override
	public void run() {
		Toast.makeText(
				view.getContext(),
				"Can't draw the background due to out of memory!",
				Toast.LENGTH_SHORT).show();
	}

}
