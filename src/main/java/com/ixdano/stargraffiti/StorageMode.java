/*
 * Tells StorageRunnable whether to load or save the engine state.
 */
package com.ixdano.stargraffiti;

public enum StorageMode {
	load,
	save
}
