package com.bririmex.core;

/**
 * One frame of ASCore.loadAnimationFrames: the image handle for drawAnimationFrame and the frame
 * number taken from the image name.
 */
public class ASAnimationFrame {
	public int img;
	public int frame;

	public ASAnimationFrame(int img, int frame) {
		this.img = img;
		this.frame = frame;
	}
}
