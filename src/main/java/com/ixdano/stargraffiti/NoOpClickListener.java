/*
 * Dialog click listener whose click handler does nothing, so pressing its button only closes the
 * dialog.
 */
package com.ixdano.stargraffiti;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final GraffitiView view;

	NoOpClickListener(GraffitiView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
