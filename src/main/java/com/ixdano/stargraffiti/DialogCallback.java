/*
 * Single callback through which dialog listeners report their stored text and the chosen result.
 */
package com.ixdano.stargraffiti;

public interface DialogCallback {
	void onDialogResult(String text, DialogResult result);
}
