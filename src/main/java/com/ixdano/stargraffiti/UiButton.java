package com.ixdano.stargraffiti;

/**
 * A hit box for SpriteRenderer: id names the button, and x, y, width and height are fractions of
 * the layout, as GraffitiView.rebuildButtons lays them out. The label and flag are not used.
 */
public class UiButton {
	public final String id;
	public final float x;
	public final float y;
	public final float width;
	public final float height;

	public UiButton(String id, String label, float x, float y, float width, float height, boolean selected) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
