/*
 * Holds one start time, zero until set, behind a synchronized setter.
 */
package com.selsatix.vjesmobile.entity;

public class StartTime {

	private long startTimes = 0;
	
	public long getStartTimes() {
		return startTimes;
	}

	public synchronized void setStartTimes(long startTimes) {
		this.startTimes = startTimes;
	}
	
}
