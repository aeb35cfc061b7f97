package com.bririmex.core;

/**
 * Render color, each channel 0..1 (see ASCore.setColor).
 */
public class ASColor {
	public float r, g, b, a;
}
