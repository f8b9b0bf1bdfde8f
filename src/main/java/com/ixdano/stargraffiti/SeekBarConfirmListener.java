package com.ixdano.stargraffiti;

import android.content.DialogInterface;
import android.widget.SeekBar;

class SeekBarConfirmListener implements DialogInterface.OnClickListener {
	final GraffitiView view;
	private final SeekBar bar;

	SeekBarConfirmListener(GraffitiView view, SeekBar bar) {
		this.view = view;
		this.bar = bar;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Stores the raw progress, from 0 to the bar's max, then redraws the background with it.
		view.brightness = bar.getProgress();
		view.drawBackground(true);
	}
}
