/*
 * Carries one packet between the body builders, the queues and the native RTMP send calls. Setters
 * are synchronized while getters are not, and the data array is stored as given.
 */
package com.selsatix.vjesmobile.entity;

/**
 * One RTMP message body with its size, message type and timestamp in ms.
 */
public class RTMPPacketData {

	/**
	 * Null until set; PlugflowThread holds a sequence header back until its data is non-null.
	 */
	private byte[] data = null;
	private int size = 0;
	private int type = 0;
	private int timestamp = 0;

	public RTMPPacketData() {
	}

	public RTMPPacketData(byte[] data, int size, int type, int timestamp) {
		setData(data);
		setSize(size);
		setType(type);
		setTimestamp(timestamp);
	}

	public byte[] getData() {
		return data;
	}

	public synchronized void setData(byte[] data) {
		this.data = data;
	}

	public int getSize() {
		return size;
	}

	public synchronized void setSize(int size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public synchronized void setType(int type) {
		this.type = type;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public synchronized void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

}
