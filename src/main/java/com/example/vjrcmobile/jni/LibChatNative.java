/*
 * Loads the rtmp native library, then jnichat, in static initializers that run in textual order.
 * It exposes static native calls to connect with a key, send typed, timed packets, read a packet
 * and close.
 */
package com.example.vjrcmobile.jni;

public class LibChatNative {

	//////////////////////////////////////////////////////////////////////
	
	static
	{
		System.loadLibrary("rtmp");
	}

	static
	{
		System.loadLibrary("jnichat");
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public static native int connectRtmp(String url, byte[] key, int keylen);
	
	public static native int rtmpsendPacket(byte[] data, int size, int type, int time);
	
	public static native byte[] readPacket();

	public static native void close();
	
}
