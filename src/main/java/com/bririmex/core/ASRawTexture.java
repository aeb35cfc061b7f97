package com.bririmex.core;

/**
 * Pixels of a texture from ASCore.loadTexture: Width x Height ARGB values, row by row.
 */
public class ASRawTexture {
	public int Width;
	public int Height;
	public int[] Data;
}
