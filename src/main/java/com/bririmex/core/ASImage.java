package com.bririmex.core;

/**
 * An image in a texture layer (atlas). src is its rectangle in the atlas in pixels, measured
 * against an atlas srcSize pixels wide; X, Y, W and H are the same rectangle as texture
 * coordinates (0..1), derived by updateCoords().
 */
public class ASImage {
	public String name = "";
	/** A new image covers one pixel */
	public ASRectangle src = new ASRectangle(0, 0, 1, 1);
	public int Layer = 0;
	/** Queued layers are measured against 2048 until the atlas is decoded */
	public int srcSize = 2048;

	public float X, Y, W, H;

	/** Derives the texture coordinates from src and srcSize */
	public void updateCoords() {
		X = (float) src.X / srcSize;
		Y = (float) src.Y / srcSize;
		W = (float) src.Width / srcSize;
		H = (float) src.Height / srcSize;
	}

	/** Width in pixels */
	public int getWidth() {
		return src.Width;
	}

	/** Height in pixels */
	public int getHeight() {
		return src.Height;
	}
}
