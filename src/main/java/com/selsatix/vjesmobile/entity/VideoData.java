package com.selsatix.vjesmobile.entity;

/**
 * One camera frame with its time in ms from the start of the push. The byte array is kept as
 * given, not copied.
 */
public class VideoData {

	private byte[] data = null;
	private long presentationTimeUs = 0;

	public VideoData(byte[] data, long timestamp) {
		this.data = data;
		this.presentationTimeUs = timestamp;
	}

	public byte[] getData() {
		return data;
	}

	public long getPresentationTimeUs() {
		return presentationTimeUs;
	}

}
