/*
 * When a dialog is cancelled, dismisses it and reports the stored text with the Cancel result to
 * the owning callback.
 */
package com.ixdano.stargraffiti;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	private final String text;
	private final DialogCallback owner;
	
	CancelListener(DialogCallback owner, String text) {
		this.owner = owner;
		this.text = text;
	}
	
	@Override
	public void onCancel(DialogInterface d) {
		d.dismiss();
		owner.onDialogResult(text, DialogResult.Cancel);
	}
}
