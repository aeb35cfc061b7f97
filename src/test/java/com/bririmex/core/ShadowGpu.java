package com.bririmex.core;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GL stand-in for Robolectric, whose GL does nothing and answers 0: like a device's GPU it answers
 * GL_MAX_TEXTURE_SIZE with 2048, or what a test sets. It keeps the last capability enabled and the
 * last scale, for tests to read.
 */
@Implements(GLES10.class)
public class ShadowGpu {
	/** What it answers for GL_MAX_TEXTURE_SIZE */
	public static int maxTextureSize = 2048;
	public static int enabled;
	public static float scaleX, scaleY;

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES10.GL_MAX_TEXTURE_SIZE)
			params[offset] = maxTextureSize;
	}

	@Implementation
	protected static void glEnable(int cap) {
		enabled = cap;
	}

	@Implementation
	protected static void glScalef(float x, float y, float z) {
		scaleX = x;
		scaleY = y;
	}
}
