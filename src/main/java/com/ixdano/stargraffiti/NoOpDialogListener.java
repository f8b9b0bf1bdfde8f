/*
 * Dialog click listener with an empty handler; a button given it does nothing beyond the dialog's
 * default closing.
 */
package com.ixdano.stargraffiti;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	final GraffitiView view;
	
	NoOpDialogListener(GraffitiView view) {
		this.view = view;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

}
