/*
 * Lists the four outcomes a dialog listener can report to its owner.
 */
package com.ixdano.stargraffiti;

enum DialogResult {
	Ok, Cancel, Yes, No
}
