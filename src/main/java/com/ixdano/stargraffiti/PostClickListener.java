/*
 * Checks the text typed in a dialog before posting it with an image path: within the limit it
 * closes the dialog and hands path and text to the activity's tweet method; otherwise it shows a
 * too-long toast and leaves the dialog open.
 */
package com.ixdano.stargraffiti;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class PostClickListener implements View.OnClickListener {
	final GraffitiView view;
	private final EditText input;
	private final AlertDialog dialog;
	private final String imagePath;

	PostClickListener(GraffitiView view, EditText input, AlertDialog dialog,
			String imagePath) {
		this.view = view;
		this.input = input;
		this.dialog = dialog;
		this.imagePath = imagePath;
	}

	@Override
	public void onClick(View v) {
		// The limit is inclusive: 140 characters pass, 141 show the toast. The input's context
		// must be MainActivity for the cast below.
		if (input.getText().toString().length() <= 140) {
			dialog.dismiss();
			((MainActivity) input.getContext()).tweet(imagePath, input.getText()
					.toString());
		} else {
			Toast.makeText(view.getContext(),
					view.getContext().getString(R.string.too_long),
					Toast.LENGTH_SHORT).show();
		}
	}

}
