/*
 * Names two dialog kinds: a yes/no dialog and an OK-only dialog.
 */
package com.ixdano.stargraffiti;

enum DialogType {
	YesNo, Ok
}
