/*
 * Stand-in for Google Play services' LocationClient (a device service that is not rebuilt here):
 * only the members that AppsBuilderExtra calls, plus isConnected to tell that it connected.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {
	private boolean connected;

	public LocationClient(Context context) {
	}

	/**
	 * Connects at once and calls no callback, unlike Play services, where connect is asynchronous
	 * and isConnected turns true only after the connection completes.
	 */
	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
