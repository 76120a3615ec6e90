/*
 * Reports whether the active network is connected, counting a missing ConnectivityManager or no
 * active network as not connected.
 */
package com.selsatix.vjesmobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network.
 */
public class ConnectionNetwork {

	private Context context;

	public ConnectionNetwork(Context context) {
		this.context = context;
	}

	public boolean isConnect() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
