/*
 * Seek bar change listener whose three callbacks are all empty, so progress changes and touch
 * start or stop are ignored here.
 */
package com.ixdano.stargraffiti;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final GraffitiView view;

	SeekBarListener(GraffitiView view) {
		this.view = view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
};
