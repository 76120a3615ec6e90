package com.selsatix.vjesmobile.entity;

/**
 * The width and height the camera and encoder run at.
 */
public class VJEncoderResolution {

	private int width;
	private int height;

	public VJEncoderResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
