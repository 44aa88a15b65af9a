/*
 * Static helpers for the app's network, cache and dialog work. getRemoteFile is the single HTTP
 * path: login, logout, device registration and the launcher's JSON download all read the reply
 * body as one string. toJson turns that string into an object without throwing. The login flow
 * reuses one login view in the activity's content, wires its yes and no buttons through
 * prepareRunnableAuth, and hands server replies to prepareRunnableMainThread before touching
 * views.
 */
package com.altaro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altaro.AppsBuilderApplication.ABResult;
import com.altaro.AppsBuilderApplication.DownloadData;
import com.altaro.AppsBuilderApplication.OnABAuthListener;
import com.altaro.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.altaro.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class Utilities {

	/** Named by OnAsyncDownloadQueueCompleteListener; no job downloads a queue of files yet. */
	public static class FileRequestQueue {
	}

	/**
	 * GET when params is null, otherwise a form POST. The listener, if any, runs on the download
	 * thread (on the calling thread when sync) and gets a null _result when the request fails.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> params, final OnAsyncDownloadCompleteListener listener, boolean sync) {
		// Sync and async calls share this one Runnable. The listener is called exactly once even
		// after an exception, with _result left null.
		Runnable download = new Runnable() {
			public void run() {
				DownloadData data = new DownloadData();

				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

					if (params != null) {
						StringBuilder body = new StringBuilder();

						for (Map.Entry<String, String> param : params.entrySet()) {
							// Pairs become a URL-encoded form body in the map's iteration order,
							// so {email=a b, password=x} gives email=a+b&password=x or
							// password=x&email=a+b.
							body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
						// setDoOutput turns the request into a POST.
						connection.setDoOutput(true);

						OutputStream out = connection.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}
					// getInputStream throws on an HTTP error status, which leaves _result null as
					// for any failure.
					data._result = read(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (listener != null) {
					listener.onAsyncDownloadComplete(data);
				}
			}
		};

		if (sync) {
			// With sync the caller's thread waits until the request and the listener have both
			// finished.
			download.run();
		} else {
			new Thread(download).start();
		}
	}

	static String read(InputStream in) {
		// The \A delimiter matches only at the start of input, so next returns the whole stream as
		// one token. An empty stream has no token and gives an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";

		// Closing the scanner also closes the stream it wraps.
		scanner.close();
		return text;
	}

	/** An empty object when the text is missing or does not parse. */
	static JSONObject toJson(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** The app's folder in the cache dir: path_cache formatted with the app id. */
	static File getCacheFolder(Context context) {
		// The folder name comes from the app_id string resource, not from getAppId, so setAppId
		// never moves the cache.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)));
	}

	private static File getCacheJson(Context context) {
		return new File(getCacheFolder(context), "app.json");
	}

	public static String getCacheJsonFile(Context context) {
		try {
			// Any failure, including no cached file yet, gives an empty string rather than null.
			return read(new FileInputStream(getCacheJson(context)));
		} catch (Exception e) {
			return "";
		}
	}

	public static void setCacheJsonFile(Context context, String json) {
		File file = getCacheJson(context);

		try {
			// mkdirs creates the per-app folder on the first write. Each write then replaces the
			// whole file.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(json.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The server URL for a path resource that takes the app id. */
	static String getServerUrl(Activity activity, int path) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

		// getServer goes in front of the path resource formatted with getAppId, so both setServer
		// and setAppId change where every request goes.
		return app.getServer() + String.format(activity.getString(path), AppsBuilderApplication.getAppId(activity));
	}

	public static void registerDevice(final Activity activity) {
		// A stored id skips the request. An empty or unparsable reply stores nothing, so the next
		// call tries again.
		if (AppsBuilderApplication.getAppsBuilderId(activity).isEmpty()) {
			HashMap<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("model", Build.MODEL);

			getRemoteFile(activity, getServerUrl(activity, R.string.register_device), nameValuePairs, new OnAsyncDownloadCompleteListener() {
				public void onAsyncDownloadComplete(DownloadData response) {
					String id = toJson(response._result).optString("id");

					if (!id.isEmpty()) {
						AppsBuilderApplication.setAppsBuilderId(activity, id);
					}
				}
			}, false);
		}
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// Answers at once: false when the device has no Bluetooth adapter or it is switched off.
		listener.callback(adapter != null && adapter.isEnabled());
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// Returns null when the app JSON has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();

		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** The view with this id inside the activity's content, inflated there from layout when missing. */
	public static View getContentView(Activity activity, int id, int layout) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		View view = content.findViewById(id);

		if (view == null) {
			// The content view is passed only for layout params. The view is attached by addView,
			// so later calls find it by id.
			view = activity.getLayoutInflater().inflate(layout, content, false);
			content.addView(view);
		}

		return view;
	}

	public static View inflateLoginView(Activity activity) {
		return getContentView(activity, R.id.login, R.layout.login);
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * "no" hides the view before it runs; the password field shows only with withPassword.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean withPassword) {
		// Each call replaces both click listeners, so the shared login view serves whichever flow
		// set it up last.
		view.findViewById(R.id.password).setVisibility(withPassword ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// yes leaves the view up and lets its runnable decide when to hide it, which is
				// how a refused login keeps the dialog open.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * A stored user profile passes at once. Otherwise the login view asks for email and password
	 * and posts them to the server; a reply with a user_profile signs the user in.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener callback, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

		if (app.enabledUserProfile(activity)) {
			callback.onAuthListener(ABResult.SUCCESS);
			return;
		}

		final View login = inflateLoginView(activity);
		final EditText email = login.findViewById(R.id.email);
		final EditText password = login.findViewById(R.id.password);

		prepareDialogStyle(activity, login);
		((TextView) login.findViewById(R.id.message)).setText("Please log in");
		email.setHint("email@");
		email.setVisibility(View.VISIBLE);

		Runnable yes = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);

				HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("email", email.getText().toString());
				nameValuePairs.put("password", password.getText().toString());

				getRemoteFile(activity, getServerUrl(activity, R.string.auth_login), nameValuePairs, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData response) {
						// A failed request, or a reply with no user_profile, gives null here.
						final JSONObject profile = toJson(response._result).optJSONObject("user_profile");

						// The reply arrives on the download thread, so the view changes go through
						// prepareRunnableMainThread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							public void run() {
								if (profile == null) {
									// The login view stays visible, so the user can try again or
									// press no.
									app.getAbMessageBar(activity, false).show("Wrong email or password.", "RETRY", -1, null);
								} else {
									app.setUserProfile(activity, profile.toString());
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									login.setVisibility(View.GONE);
									callback.onAuthListener(ABResult.SUCCESS);
								}
							}
						});
					}
				}, false);
			}
		};

		Runnable no = new Runnable() {
			public void run() {
				// The no handler has already hidden the login view before this runs.
				callback.onAuthListener(ABResult.FAILED);
			}
		};

		prepareRunnableAuth(activity, login, yes, no, true);
	}

	/** Ends the stored profile's session on the server and forgets the profile. */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> nameValuePairs = new HashMap<String, String>();

		// The token is read before the profile is cleared. With no stored profile it is an empty
		// string.
		nameValuePairs.put("token", toJson(app.getUserProfile(activity)).optString("token"));
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);

		// The local profile is gone even if this request fails. The callback gets the server's
		// reply text, or null on failure.
		getRemoteFile(activity, getServerUrl(activity, R.string.auth_logout), nameValuePairs, callback, false);
	}
}
