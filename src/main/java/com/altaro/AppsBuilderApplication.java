/*
 * Keeps process-wide app state on the Application object: the app's configuration JSON (held in a
 * static field and mirrored into private SharedPreferences), the server URL, layout and mode
 * flags, and a shared Volley image queue and loader. init reads the launching intent and string
 * resources, then reports PUSH, DEMO or RELEASE through its listener. Most getters and setters
 * read or write one preferences file named by AB_SHARED_PREFERENCES and save with commit().
 * Startup steps such as checkAuthApp, mailingList, promoPopup and beacons report through
 * listeners, and wherever they call the listener themselves they pass SUCCESS.
 * facebookLoginClicked stores the activity and listener in fields that facebookView uses later, so
 * it must run before the session callback fires.
 */
package com.altaro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.altaro.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Implements Session.StatusCallback so that the application object itself receives Facebook
 * session state changes through call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback  { 
	private static final String TAG = "AppsBuilderApplication";
	
	/**
	 * Modes passed to the listener given to init: PUSH when the launching intent carries the push
	 * extra, otherwise DEMO or RELEASE, chosen by the demo string resource.
	 */
	public enum ABMode {
		DEMO,
		RELEASE,
		PUSH
	}

	public enum ABResult {
		SUCCESS,
		FAILED;
	}

	public static final String AB_SERVICES = "com.altaro.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_BEACONS_SERVICES = "com.altaro.intent.action.beacons_services";
	public static final String AB_BROADCAST = "com.altaro.intent.action.broadcast";
	/**
	 * Name of the private SharedPreferences file that every preference helper in this class reads
	 * and writes.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.altaro.AB_SHARED_PREFERENCES";
	
	/**
	 * Set to true once facebookLoginClicked starts opening a session; facebookView reads it
	 * together with session.isClosed().
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Extra name that init looks for; any string value under it, even an empty one, selects PUSH
	 * mode.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.altaro.PUSH_INTENT";
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;

	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}

	public interface OnABAuthListener {
		void onAuthListener(ABResult result);
	}

	public interface OnSuccessListener {
		void callback(boolean success);
	}

	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}

	public interface OnAsyncDownloadCompleteListener {
		void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		void onAsyncDownloadComplete(JSONObject response);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

	/**
	 * Download result handed to OnAsyncDownloadCompleteListener; promoPopup and facebookView parse
	 * _result as JSON.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	/**
	 * Static so the static isDemoApp can read it; it stays false until init runs on a non-push
	 * start.
	 */
	private static boolean demo;
	/**
	 * Both are created together, only once, by getImageLoader.
	 */
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	/**
	 * Size handed to BitmapLruImageCache for the in-memory bitmap cache.
	 */
	private static final int MEMORY_CACHE = 4194304;
	/**
	 * 0 means not loaded yet; getAppId then parses R.string.app_id, and setAppId overwrites it
	 * directly.
	 */
	private static int APP_ID = 0;
	/**
	 * In-memory copy of the app configuration; when it is null, getJsonApp reloads it from
	 * preferences or from the cached JSON file.
	 */
	private static JSONObject jsonApp = null;

	private static RequestQueue requestImgQueue = null;
	/**
	 * activity and authCallback are stored by facebookLoginClicked and read later by facebookView,
	 * after the session opens.
	 */
	private Activity activity;
	private OnABAuthListener authCallback;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean isLayoutFixedMenu;
	private boolean noLandscape;
	private boolean gpsEnabled;
	/**
	 * Holds the last object returned by getFeed, or null after a parse failure.
	 */
	private JSONObject feeds;
	/**
	 * Base URL: setServer writes it, and getServer recomputes it on each call.
	 */
	private String server;
	/**
	 * Created on first use by getMediaPlayer and reused after that for this Application instance.
	 */
	private FFmpegMediaPlayer player;
	private static WebView advWebView;

	/**
	 * Returned by getGoogleServicesLocationClient, which asks
	 * AppsBuilderExtra.setUserLocationRetrieve for a client whenever this is still null.
	 */
	public static LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs once per process, before any activity starts; at this point it only reads the
		// stored push-service id/key JSON.
		registerToExternalPushService(getApplicationContext());
	}
	
	public void registerToExternalPushService(Context context) {
		getParseInfo(context);
	}

	/**
	 * A push launch skips all setup below: the layout flags, the demo flag and the server are not
	 * touched. Any other launch resets the layout flags, reads the demo and gps resources, resets
	 * the server, starts location retrieval, registers the device and turns on Bluetooth
	 * notifications before reporting DEMO or RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null)
		{	
			callback.callback(ABMode.PUSH);
		} 
		else
		{
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			// A null path makes setServer store R.string.baseurl in both the field and the
			// "server" preference, so a server saved earlier is replaced on every non-push start.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			AppsBuilderExtra abExtra = new AppsBuilderExtra();
			abExtra.initUserLocationRetrieve(activity, this);

			Utilities.registerDevice(activity);
			// Writes true on every non-push start, so a value of false stored earlier through this
			// method does not survive init.
			enableBluetoothNotification(getApplicationContext(), true);
			
			if (isDemoApp())
			{
				callback.callback(ABMode.DEMO);
			} else {
				// Integer.parseInt throws NumberFormatException if the app_id resource is not a
				// plain integer. In DEMO mode APP_ID is not set here, and getAppId parses it when
				// first asked.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));

				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * Returns true only when the configuration has a "beacons" array with at least one entry.
	 * Calling it can load the configuration through getJsonApp.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean show = false;

		if (getJsonApp(activity).has("beacons")) {
			JSONArray jArray = getJsonApp(activity).optJSONArray("beacons");
			
			if (jArray.length() > 0)
				show = true;
		}

		return show;
	}
	
	public MessageBar getAbMessageBar(Activity activity, boolean backgroundDim) {
		// init runs on every call, so the returned bar is prepared for the activity and dim
		// setting passed in this time.
		MessageBar mMessageBar = MessageBar.getInstance(activity);

		mMessageBar.init(activity, backgroundDim);

		return mMessageBar;
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra abExtra = new AppsBuilderExtra();
			
			abExtra.setUserLocationRetrieve(context);
		}

		return mLocationClient;
	}

	private void setAppDemo(boolean flag) {
		demo = flag;
	}

	public static boolean isDemoApp() {
		return demo;
	}
	
	/* IMAGES */
	public static RequestQueue getRequestImgQueue(Activity context) {
		// Volley's dispatcher threads only run after start(), which is why the queue is started
		// right after it is built.
		if (requestImgQueue == null) {
			// Created once per process. The first caller's context decides the disk cache
			// directory: "images" in the app's cache folder.
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(Utilities.getCacheFolder(context), "images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}

		return requestImgQueue;
	}

	public static void addImageRequest(Activity context, ImageRequest request) {
		// Every image request goes through the one shared queue, so they all share its disk cache.
		getRequestImgQueue(context).add(request);
	}

	/**
	 * The loader runs on the same queue as addImageRequest. Bitmaps are cached in memory by
	 * BitmapLruImageCache and on disk by the queue's DiskBasedCache.
	 */
	public static ImageLoader getImageLoader(Activity context) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(context), mImageCache);
		}

		return mImageLoader;
	}
	/* END OF IMAGES */

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean flag) {
		noLandscape = flag;
	}
	
	private void setGpsEnabled(Boolean flag) {
		gpsEnabled = flag;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Both writes go through one editor. The first commit saves auth_buttonMenuLogout and the
	 * second saves auth_buttonMenuLogoutHome; each value is written once its commit returns.
	 */
	public void setButtonLogout(Context context, boolean flag, boolean atHome) {		
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = appPreferences.edit();
		editor.putBoolean("auth_buttonMenuLogout", flag).commit();  
		editor.putBoolean("auth_buttonMenuLogoutHome", atHome).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);      

		// Defaults to false until setButtonLogout has been called; checkForAuth clears it.
		return appPreferences.getBoolean("auth_buttonMenuLogout", false);        
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);      

		return appPreferences.getBoolean("auth_buttonMenuLogoutHome", false); 
	}	

	public void enableBluetoothNotification(Context context, boolean flag) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		appPreferences.edit().putBoolean("enabled_bluetooth_notification", flag).commit();		
	}

	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);   
		// Defaults to false when the key is missing, although init writes true on every non-push
		// start.
		return appPreferences.getBoolean("enabled_bluetooth_notification", false);  
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean flag) {
		isLayoutFixedMenu = flag;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	/**
	 * The setters take Boolean, and init resets all three layout flags and noLandscape to false on
	 * non-push starts.
	 */
	public void setAppLayoutTab(Boolean flag) {
		isLayoutTab = flag;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean flag) {
		isLayoutTabSlide = flag;
	}

    /**
     * Stores sender id, key and secret together as one JSON string under a single preference key;
     * getUrbanairshipInfo reads it back.
     */
    public static void setUrbanairshipInfo(Context context, String id, String key, String secret) {
    	SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = appPreferences.edit();
    	
    	if (id == null && key == null && secret == null) {
    		editor.remove("urbanairship").commit();
    	}
    	
    	JSONObject infos = new JSONObject();
    	
    	try {
			// In org.json, put with a null value removes the name, so a null argument leaves that
			// field out of the stored string.
			infos.put("gcm_sender", id);
	    	infos.put("app_key", key);
	    	infos.put("app_secret", secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	editor.putString("urbanairship", infos.toString()).commit();
    }
    
    public JSONObject getUrbanairshipInfo(Context context) {
    	SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	JSONObject jInfos = null;
    	
    	try {
    		// The default "{}" gives an empty object when nothing is stored; jInfos stays null
    		// only if the stored text is not valid JSON.
    		jInfos = new JSONObject(appPreferences.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jInfos;
    }
    
    /**
     * Passing null for both id and key deletes the stored entry. Otherwise both are saved as one
     * JSON object, and a single null argument just leaves that field out.
     */
    public static void setParseInfo(Context context, String id, String key) {
    	SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = appPreferences.edit();
    	
    	if (id == null && key == null) {
    		editor.remove("parse").commit();
    	} else {    		
        	JSONObject infos = new JSONObject();
        	
        	try {
    			infos.put("application_id", id);
    	    	infos.put("client_key", key);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
        	editor.putString("parse", infos.toString()).commit();
    	}
    }
    
    public JSONObject getParseInfo(Context context) {
    	SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	// Starts as an empty object, so a stored value that fails to parse still returns an empty
    	// object rather than null.
    	JSONObject jInfos = new JSONObject();
    	
    	try {
    		jInfos = new JSONObject(appPreferences.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jInfos;
    }
    
    public void setTimeoutAuthentication(Context context) {
    	SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = appPreferences.edit();

    	// Milliseconds since the epoch at the moment of the call.
    	editor.putLong("auth_timeout", new Date().getTime()).commit();
    }
    
    /** 
     * <h1>Auth timeout</h1>
     * <p>Return the time of last login</p>
     */
    public long getTimeoutAuthentication(Context context) {
    	SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    	
    	// -1 means setTimeoutAuthentication has never been called.
    	return appPreferences.getLong("auth_timeout", -1);
    }

	/**
	 * Calling this clears the flag. It returns true on the first call after install or after app
	 * data is cleared; a second call in the same run already returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);      
		boolean firstStart = appPreferences.getBoolean("first_start", true);

		if (firstStart)
			appPreferences.edit().putBoolean("first_start", false).commit();

		return firstStart;
	}

	public static void setAppsBuilderId(Context context, String id) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);        
		appPreferences.edit().putString("appsbuilderid", id).commit();
	}

	public static String getAppsBuilderId(Context context) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		// Returns an empty string when no id has been stored.
		return appPreferences.getString("appsbuilderid", "");
	}

	public void setAppId(Activity activity, int id) {
		// Static field, so the static getAppId returns this value directly as long as it is not 0.
		APP_ID = id;
	}

	/**
	 * A null or empty path falls back to R.string.baseurl. The value is also saved under "server"
	 * so getServer can restore it in demo mode.
	 */
	public void setServer(Activity activity, String path) {

		if (path == null || TextUtils.isEmpty(path)) {
			server = activity.getString(R.string.baseurl);
		} else {
			server = path;
		}


		SharedPreferences appPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPreferences.edit();

		editor.putString("server", server).commit();
	}

	/**
	 * Outside demo mode this always returns R.string.baseurl, whatever setServer stored. In demo
	 * mode it keeps the field, and when the field is null it reads the "server" preference, using
	 * the resource if that is missing.
	 */
	public String getServer() {

		if (!isDemoApp())
		{
			server = getString(R.string.baseurl);
		} else {
			if (server == null) {			
				SharedPreferences appPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				server = appPreferences.getString("server", getString(R.string.baseurl));
			}
		}

		return server;
	}

	/**
	 * 0 acts as "not loaded", so if the resource itself parses to 0, it is parsed again on every
	 * call.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}

		return APP_ID;
	}

	public String setNextFeed(Activity activity, JSONObject newFeeds) {
		// The current time in milliseconds is the key, so two calls within the same millisecond
		// get the same key and the second feed replaces the first.
		String key = String.valueOf(System.currentTimeMillis());    	

		// the feed is stored in the preferences under a timestamp key
		try {
			// Failures are only printed; the key is returned even if nothing was stored.
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, newFeeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return key;
	}

	/**
	 * Each stored feed can be read only once: the entry is removed right after it is read. A
	 * second call with the same key reads "", which fails to parse, so null is returned and feeds
	 * is set to null.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");

		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();

		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}
		return feeds;
	}

	/**
	 * A null json is ignored, so the previous in-memory and stored configuration stays in place.
	 */
	public static void setJsonApp(Context context, JSONObject json) {

		if (json != null) {
			jsonApp = json;

			SharedPreferences appPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appPreferences.edit();

			editor.putString("json", json.toString()).commit();
		}
	}

	/**
	 * Looks first in memory, then in the "json" preference, then in the cached file. If the text
	 * found does not parse, jsonApp stays null, null is returned, and the next call tries the full
	 * load again.
	 */
	public static JSONObject getJsonApp(Context context) {

		if (jsonApp == null) {
			String sInfos = "";

			SharedPreferences appPreferences = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

			sInfos = appPreferences.getString("json", "");

			if (TextUtils.isEmpty(sInfos)) {

				// fall back to the cached JSON file
				sInfos = Utilities.getCacheJsonFile(context);
			}

			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// This writes the parsed configuration back to preferences, so the next process start
			// finds it there and does not need the file.
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}

		return jsonApp;
	}


    /**********************************/
	/********** UTILITIES *************/
    /**********************************/
	public void setFacebookPreferences(boolean bool) {
		SharedPreferences appPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);        
		// facebookView sets this to true when a session opens, and onClickLogout sets it back to
		// false.
		appPreferences.edit().putBoolean("facebookAuth", bool).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences appPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return appPreferences.getBoolean("facebookAuth", false);        			
	}

	public void setMailingListRegistered(boolean bool) {
		SharedPreferences appPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);        
		// Once this is true, mailingList no longer shows the sign-up prompt.
		appPreferences.edit().putBoolean("mailing_list", bool).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences appPreferences = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);        
		return appPreferences.getBoolean("mailing_list", false);
	}
    /**********************************/


	public FFmpegMediaPlayer getMediaPlayer() {
		if (player == null)
			player = new FFmpegMediaPlayer();

		return player;
	}

    public ABResult checkForIntegrity(Activity activity, JSONObject jApp) {
		// Returns SUCCESS only when jApp is non-null and has a non-empty "categories" array.
		ABResult status = ABResult.FAILED;

		if (jApp != null && jApp.has("categories") && jApp.optJSONArray("categories").length() > 0) {
			status = ABResult.SUCCESS;
		}

		return status;
	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}
    
    /**
	 * Reads the authentication settings from the page options and, if
	 * authentication is enabled, runs the authentication check on the UI thread.
	 * Otherwise the callback is called with SUCCESS.
	**/
	public void checkAuthApp(final Activity activity, final View view, final JSONObject jApp, final OnABAuthListener callback, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		
		try {
			if (jApp != null && jApp.has("pageoption")) {
				auth = jApp.optJSONObject("pageoption").optJSONObject("auth");
			}
			
			if (auth != null) {
				// enable defaults to true, so an auth object without an "enable" key counts as
				// enabled.
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if (auth != null && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, callback, isHome);
				}
			});
		} else {
			callback.onAuthListener(ABResult.SUCCESS);
		}
	}
	
    /**
     * Runs the runnable on the UI thread of the given activity, if there is one.
     */
	public static void prepareRunnableMainThread(final Activity parent, Runnable runnable) {
		// With a null parent nothing runs, so any listener that would be called inside the
		// runnable is not called either.
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/** 
	 * Disables the logout button when the page options define no authentication.
	**/
	public void checkForAuth(Activity activity) {
		JSONObject jApp = getJsonApp(activity);
		
		try {
			JSONObject jPageOption = jApp.optJSONObject("pageoption");
			
			if (jPageOption != null) {
				// The flag is cleared only when pageoption exists but has no "auth" key. Without a
				// pageoption the stored flag is left as it is, and a null configuration ends up in
				// the catch below.
				if (!jPageOption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the sign-up dialog only when the mailing list is enabled and the user has not
	 * registered yet; otherwise the listener gets SUCCESS at once. Both answering and declining
	 * mark the user as registered, so the dialog is shown at most until one of them runs.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject jMailingList = Utilities.getMailingListEnabled(activity);
		
		if (jMailingList != null && jMailingList.optBoolean("enable", false) && !getMailingListRegistered())
		{
			final String mailingListMessageThanks = jMailingList.optString("message_thx", "");
			final String mailingListMessage = jMailingList.optString("message", "");
			
			Runnable yes = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					
					boolean cancel = false;
					
					EditText email = activity.findViewById(R.id.email);
					String emailSet = email.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					
					// An empty address or one rejected by EmailValidator only shows a retry bar.
					// The dialog stays open and the listener is not called.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);			
					
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							public void onMessageClick() {
							}
						});
					} else {
						// The user is marked registered before the request is sent, whatever the
						// request's outcome.
						setMailingListRegistered(true);

						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> nameValuePairs = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						
						nameValuePairs.put("email", emailSet);
						
						// The listener is null, so the server's reply is never read.
						Utilities.getRemoteFile(
							activity,
							sUrl,
							nameValuePairs,
							null,
							false
						);

						
						// The listener is called only when the user taps OK on the thank-you bar.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});					
					}
				}
			};
			
			Runnable no = new Runnable() {
				public void run() {
					// Declining also counts as registered, so the prompt is not shown again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// The dialog views are built on the UI thread; the yes and no runnables are handed to
			// Utilities.prepareRunnableAuth.
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					
					TextView message = view.findViewById(R.id.message);
					EditText email = view.findViewById(R.id.email);
					
					message.setText(mailingListMessage);
					email.setHint("email@");
					email.setText("");
					email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					email.setVisibility(View.VISIBLE);
					
					Utilities.prepareRunnableAuth(activity, view, yes, no, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();			
		// The request URL is the server plus the get_promo_popup format string, filled in with the
		// app id.
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

		Utilities.getRemoteFile(
			activity,
			url,
			null,
			new OnAsyncDownloadCompleteListener() {
				public void onAsyncDownloadComplete(DownloadData response) {
					try {
						JSONObject jResult = new JSONObject(response._result);
						// optString returns "" when "message" is missing, so a missing and an
						// empty message both skip the popup.
						final String content = jResult.optString("message");
						
						if (TextUtils.isEmpty(content)) {
							listener.callback(ABResult.SUCCESS);
						} else {							
							final ViewGroup container = activity.findViewById(android.R.id.content);
							
							// post runs the view work on the UI thread of the content view.
							container.post(new Runnable() {
								public void run() {
									LayoutInflater inflater = activity.getLayoutInflater();
									// Because a root is passed, inflate attaches the layout to
									// container and returns container, so the lookups below search
									// the whole content view.
									View inflatedLayout = inflater.inflate(R.layout.promopopup, container);					
									final View mContainer = inflatedLayout.findViewById(R.id.promopopupContainer);
									mContainer.setVisibility(View.VISIBLE);					

									final WebView mWebView = mContainer.findViewById(R.id.content);
									final TextView mButton = mContainer.findViewById(R.id.mbButton);

									mButton.setText("OK");
									mButton.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											mContainer.setVisibility(View.INVISIBLE);
											listener.callback(ABResult.SUCCESS);
										}
									});

									// The server is used as the base URL, so relative links and
									// images in the HTML resolve against it.
									mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);								
								}
					        });	
						}
					} catch (Exception e) {
						// Any failure, including a reply that is not JSON, still lets the startup
						// chain continue with SUCCESS.
						e.printStackTrace();
						listener.callback(ABResult.SUCCESS);
					}
				}
			},
			false
        );
	}
	
	/**
	 * position lists child indices from the root down. For [2,0], the categories found at
	 * categories[2].child[0] get their "child" replaced by the given array. The change is made
	 * only to the in-memory configuration and is not saved through setJsonApp.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray categories) {
		if (position != null && position.size() != 0)
		{
			try {
				JSONArray mCategories = getJsonApp(activity).getJSONArray("categories");
				
				for(int i=0;i<position.size()-1;i++) {
					mCategories = mCategories.getJSONObject(position.get(i)).getJSONArray("child");
				}

				// the category object is modified in place
				mCategories.getJSONObject(position.get(position.size() - 1)).put("child", categories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null or empty position returns the whole configuration. For [1,3] it returns
	 * categories[1].child[3]. A missing key or an index out of range returns null, and so does a
	 * null configuration, through the caught NullPointerException.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		JSONObject jsonCategory = getJsonApp(activity);

		if (position != null && position.size() != 0)
		{
			try {
				try {
					JSONArray mCategories = jsonCategory.getJSONArray("categories");
					
					for(int i=0;i<position.size()-1;i++) {
						mCategories = mCategories.getJSONObject(position.get(i)).getJSONArray("child");
					}
					
					jsonCategory = mCategories.getJSONObject(position.get(position.size() - 1));
				} catch (NullPointerException e) {
					e.printStackTrace();
					jsonCategory = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				jsonCategory = null;
			}
		}
		
		return jsonCategory;
	}






	    /**********************************/
		/********** SOCIAL LOGIN **********/
	    /**********************************/


	/** FACEBOOK */
	public void facebookLoginClicked(Activity activity, String id, Bundle savedInstanceState, OnABAuthListener callback) {
		Session session = null;
        this.activity = activity;
        this.authCallback = callback;
		
		if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(id).build();
            }
            Session.setActiveSession(session);
            // reopen a session whose token was loaded from the cache
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }


        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {
                // A CREATED session is neither opened nor closed, so it is opened directly. Closed
                // sessions go through openActiveSession, which creates a new active session and
                // may show the login UI because allowLoginUI is true.
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {
                	Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                // if no connection display a message
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                MessageBar mMessageBar = app.getAbMessageBar(activity, true);
                mMessageBar.show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
    	// Every session state change is sent to facebookView.
    	facebookView(session);
    }
    
    /**
     * When the session is open, this sets the facebookAuth flag, posts the access token to the
     * facebook_register URL on a new thread, and stores the user_profile from the reply.
     * authCallback is called right after that thread starts, so the profile may not be stored yet
     * when listeners run.
     */
    private void facebookView(final Session session) {
    	if (session.isOpened()) {
    		setFacebookPreferences(true);
    		
    		new Thread(new Runnable(){
    			public void run() {
    				String url = "";
    	    		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();		
    	    		
    	    		HashMap<String, String> nameValuePairs = new HashMap<String, String>();
    	    			url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
    	    			nameValuePairs.put("token", session.getAccessToken());
    	    			
    	    			// send the Facebook token to the server and store the returned user profile
    	    			Utilities.getRemoteFile(
    	        			getApplicationContext(),
    	        			url,
    	        			nameValuePairs,
    	                    new OnAsyncDownloadCompleteListener() {
    	                        public void onAsyncDownloadComplete(DownloadData response) {

    		                		String sResponse = response._result;
    		                		
    		                		try {
    		                			JSONObject jResponse = new JSONObject(sResponse);
    		                			
    		                			// opt returns null when "user_profile" is missing; the
    		                			// exception that follows is caught and no profile is
    		                			// stored.
    		                			app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
    		                		} catch (Exception e) {
    		                		}
		                		}
    	                    },
    	                    false
    	            );
    				}
    			}).start();
    		
     
    		authCallback.onAuthListener(ABResult.SUCCESS);
    	} else if (facebookSessionStarted && session.isClosed()) {
    		
    	}
    }
    
    /**
     * Closes the active session, clears its cached token and resets facebookAuth. An already
     * closed session is left alone.
     */
    public void onClickLogout(Activity activity) {
    	AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }
    
    /**
     * Syncs the local beacon table with the configuration's "beacons" array: ids already in the
     * table are updated and new ids are added. Once the table is closed, it asks
     * Utilities.verifyBluetooth to check Bluetooth and then reports SUCCESS.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {	    
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {		
			
			final JSONObject json = getJsonApp(getApplicationContext());
			final JSONArray ibeacons = json.optJSONArray("beacons");
			
			if (ibeacons != null && ibeacons.length() > 0) {
				
				List<Integer> ids = new ArrayList<Integer>();
				
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Runs before the loop, so rows whose id is not in the configuration keep the
				// state set here, while listed ids get their "enabled" value from the JSON.
				dbHelper.disableAllBeacons();
				
				Cursor c = dbHelper.getAllBeacons();

				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);

					// optInt returns 0 when "id" is missing, so such entries are matched against
					// or added under id 0.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(
							ibeacon.optInt("id"),
							ibeacon.optBoolean("enabled"),
							ibeacon.optString("uuid"),
							ibeacon.optInt("major"),
							ibeacon.optInt("minor"),
							ibeacon.optDouble("longitude"),
							ibeacon.optDouble("latitude"),
							ibeacon.optString("message"),
							ibeacon.optString("redirect_url"),
							ibeacon.optString("distance"),
							ibeacon.optInt("timeout")
						);
					} else {
						dbHelper.addBeacon(
							ibeacon.optInt("id"),
							ibeacon.optBoolean("enabled"),
							ibeacon.optString("uuid"),
							ibeacon.optInt("major"),
							ibeacon.optInt("minor"),
							ibeacon.optDouble("longitude"),
							ibeacon.optDouble("latitude"),
							ibeacon.optString("message"),
							ibeacon.optString("redirect_url"),
							ibeacon.optString("distance"),
							ibeacon.optInt("timeout")
						);
					}
				}

				dbHelper.close();

				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					// The status from verifyBluetooth is ignored; the listener gets SUCCESS either
					// way.
					public void callback(boolean status) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}  	    	
		}
	}    
	
	public void setUserProfile(Context context, String profile) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);        
		appPreferences.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences appPreferences = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);        
			
		// Returns an empty string until facebookView stores a profile.
		return appPreferences.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);

		// A stored profile counts only when it is longer than three characters: "" or "{}" returns
		// false, while {"a":1} returns true.
		return profile.length() > 3;
	}

}
