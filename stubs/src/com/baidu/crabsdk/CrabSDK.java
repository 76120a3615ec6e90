/*
 * Stand-in for the crash-report service's SDK, which can't be had here: it keeps the settings
 * MyApplication gives it and reports nothing.
 */
package com.baidu.crabsdk;

import android.content.Context;

public class CrabSDK {

	private static Context context;
	private static String appKey;
	private static boolean uploadCrashOnlyWifi;

	public static void init(Context context, String appKey) {
		CrabSDK.context = context;
		CrabSDK.appKey = appKey;
	}

	public static void setUploadCrashOnlyWifi(boolean onlyWifi) {
		uploadCrashOnlyWifi = onlyWifi;
	}
}
