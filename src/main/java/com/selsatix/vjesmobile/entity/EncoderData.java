/*
 * Holds one byte buffer, sized width*height*3/2 at construction; for example, 1280x720 gives
 * 1,382,400 bytes.
 */
package com.selsatix.vjesmobile.entity;

public class EncoderData {

	private byte[] data = null;
	
	public EncoderData(int width,int height){
		data = new byte[width*height*3/2];
		
	}

	public byte[] getEncodeData() {
		return data;
	}

	/**
	 * Replaces the buffer by reference, and the new array's length need not match the
	 * constructor's size.
	 */
	public synchronized void setEncodeData(byte[] encodeData) {
		this.data = encodeData;
	}
	
	
}
