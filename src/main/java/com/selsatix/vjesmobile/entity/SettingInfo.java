package com.selsatix.vjesmobile.entity;

import java.io.Serializable;

/**
 * The push settings of one settings page. The defaults are the values SettingOneFragment falls
 * back to: 1280x720, frame interval 25, 2000 Kbps, 25 fps and 44100 Hz.
 */
public class SettingInfo implements Serializable {

	private int width = 1280;
	private int height = 720;
	private int frameinterval = 25;
	private int bitrate = 2000;
	private int framerate = 25;
	private int sampleRateInHz = 44100;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFrameinterval() {
		return frameinterval;
	}

	public void setFrameinterval(int frameinterval) {
		this.frameinterval = frameinterval;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getFramerate() {
		return framerate;
	}

	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}

	public int getSampleRateInHz() {
		return sampleRateInHz;
	}

	public void setSampleRateInHz(int sampleRateInHz) {
		this.sampleRateInHz = sampleRateInHz;
	}

}
