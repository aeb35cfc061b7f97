package com.bririmex.core;

/**
 * Integer rectangle: position (X,Y) and size (Width x Height) in pixels.
 */
public class ASRectangle {
	public int X;
	public int Y;
	public int Width;
	public int Height;

	/** An empty rectangle at (0,0) */
	public ASRectangle() {
	}

	public ASRectangle(int x, int y, int width, int height) {
		X = x;
		Y = y;
		Width = width;
		Height = height;
	}

	/** True if (x,y) lies inside; the right and bottom edges belong to the next rectangle */
	public boolean Contains(int x, int y) {
		return x >= X && x < X + Width && y >= Y && y < Y + Height;
	}
}
