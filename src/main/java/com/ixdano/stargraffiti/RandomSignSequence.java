/*
 * Precomputes a fixed-length cycle of random signs, each -1 or 1, and replays it in order,
 * wrapping at the end.
 */
package com.ixdano.stargraffiti;

import java.util.Random;

public class RandomSignSequence {
	private byte[] signs = null;
	private int length = 0;
	private int index = 0;

	public RandomSignSequence(int length) {
		this.length = length;
		Random random = new Random();
		signs = new byte[length];
		for (int i = 0; i < length; i++) {
			signs[i] = (byte) (random.nextBoolean() ? -1 : 1);
		}
	}

	public int nextSign() {
		// The index advances before reading, so with length 3 the calls return entries 1, 2, 0, 1
		// and so on.
		index = (index + 1) % length;
		return signs[index];
	}
}
