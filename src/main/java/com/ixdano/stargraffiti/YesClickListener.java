/*
 * Handles a dialog's Yes button by dismissing the dialog and passing the stored text with the Yes
 * result to the owner.
 */
package com.ixdano.stargraffiti;

import android.content.DialogInterface;

class YesClickListener implements DialogInterface.OnClickListener {
	private final String text;
	private final DialogCallback owner;
	
	YesClickListener(DialogCallback owner, String text) {
		this.owner = owner;
		this.text = text;
	}
	
	@Override
	public void onClick(DialogInterface d, int arg1) {
		d.dismiss();
		owner.onDialogResult(text, DialogResult.Yes);
	}
}
