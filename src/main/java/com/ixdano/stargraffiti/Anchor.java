/*
 * Names two anchor choices: the top-left corner and the center.
 */
package com.ixdano.stargraffiti;

public enum Anchor {
	TOPLEFT,
	CENTER
}
