/*
 * Listens to connectivity broadcasts and restarts the account socket each time the network goes
 * from down to connected.
 */
package com.zenravio.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import platform.network.MessageManager;

/**
 * Reconnects the account socket when the network comes back.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Starts as true, so a first broadcast that reports a connection already up does not restart
	 * the socket.
	 */
	boolean wasConnected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager or no active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (connected && !wasConnected) {
			MessageManager.getInstance().restatSocket();
		}
		wasConnected = connected;
	}
}
