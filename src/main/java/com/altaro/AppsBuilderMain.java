/*
 * This launcher activity runs start-up in a fixed order. It calls init on the application, then
 * downloads the app JSON, then checks integrity and auth, then runs the beacons, mailing list and
 * promo popup jobs one after another. Each job starts only from the previous one's callback, so
 * the jobs never overlap. The download listener runs off the main thread. A failed or corrupt
 * download still reaches start, which then works from whatever getJsonApp returns.
 */
package com.altaro;

import android.app.Activity;
import android.os.Bundle;

import com.altaro.AppsBuilderApplication.ABMode;
import com.altaro.AppsBuilderApplication.ABResult;
import com.altaro.AppsBuilderApplication.DownloadData;
import com.altaro.AppsBuilderApplication.OnABAuthListener;
import com.altaro.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.altaro.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher: it sets the app up through init, fetches the app JSON and runs the start-up
 * chain, whatever the mode.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();

		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				loadApp();
			}
		});
	}

	/** A fetched JSON that passes the integrity check replaces the stored one and the cached file. */
	private void loadApp() {
		Utilities.getRemoteFile(this, Utilities.getServerUrl(this, R.string.get_app), null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				// A null _result from a failed request becomes an empty JSONObject here rather
				// than null.
				JSONObject json = Utilities.toJson(response._result);

				if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.SUCCESS) {
					AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
					Utilities.setCacheJsonFile(AppsBuilderMain.this, response._result);
				}

				// This listener runs on the download thread, and start works with the activity's
				// views, so start is handed to prepareRunnableMainThread.
				AppsBuilderApplication.prepareRunnableMainThread(AppsBuilderMain.this, new Runnable() {
					public void run() {
						start();
					}
				});
			}
		}, false);
	}

	private void start() {
		JSONObject json = AppsBuilderApplication.getJsonApp(this);

		// The JSON is checked again because the download may have failed. getJsonApp then returns
		// an earlier stored or cached copy, or null when nothing was ever saved.
		if (app.checkForIntegrity(this, json) != ABResult.SUCCESS) {
			app.getAbMessageBar(this, false).show("The app could not be loaded.", "OK", -1, null);
			return;
		}

		// With no auth block in the stored JSON, checkForAuth turns the logout button off, as
		// authPassesWithoutAuthOrWhenDisabled shows.
		app.checkForAuth(this);
		app.checkAuthApp(this, findViewById(android.R.id.content), json, new OnABAuthListener() {
			public void onAuthListener(ABResult result) {
				// Any result other than SUCCESS ends start-up without running a job.
				if (result == ABResult.SUCCESS) {
					// Each callback ignores the result it gets, so a failed beacon job still leads
					// on to the mailing list and then the popup.
					app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
						public void callback(ABResult result) {
							app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
								public void callback(ABResult result) {
									app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {
										public void callback(ABResult result) {
										}
									});
								}
							});
						}
					});
				}
			}
		}, true);
	}
}
