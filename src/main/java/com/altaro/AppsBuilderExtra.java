/*
 * Connects the shared static LocationClient, only when the app's GPS flag is on, and replaces any
 * client stored there before.
 */
package com.altaro;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
