/*
 * Holds one chunk of audio bytes together with its presentation time in microseconds and its
 * sample rate in hertz; the setters for the bytes and the time are synchronized on the instance.
 */
package com.selsatix.vjesmobile.entity;

public class AudioData {
	
	private byte[] data = null;
	private long presentationTimeUs = 0;
	private int samplerateInHz = 0;

	/**
	 * The array is stored by reference, so the caller's later writes to it show through getData.
	 */
	public AudioData(byte[] data, long timesus, int sampleRateInHz) {
		setData(data);
		setPresentationTimeUs(timesus);
		setSamplerateInHz(sampleRateInHz);
	}
	
	public byte[] getData() {
		return data;
	}

	public synchronized void setData(byte[] data) {
		this.data = data;
	}

	public long getPresentationTimeUs() {
		return presentationTimeUs;
	}

	public synchronized void setPresentationTimeUs(long presentationTimeUs) {
		this.presentationTimeUs = presentationTimeUs;
	}

	public int getSamplerateInHz() {
		return samplerateInHz;
	}

	public void setSamplerateInHz(int samplerateInHz) {
		this.samplerateInHz = samplerateInHz;
	}
	
}
