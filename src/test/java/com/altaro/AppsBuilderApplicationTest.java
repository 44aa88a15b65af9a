/*
 * Checks the application's stored state: where the app JSON is loaded from, index-path lookups in
 * the category tree, the server and app id rules, one-shot feed keys, first-start and Parse
 * settings, and the shared media player. Every test begins from AppTestCase's reset, so the static
 * JSON is cleared and demo is off.
 */
package com.altaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altaro.AppsBuilderApplication.ABResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppsBuilderApplicationTest extends AppTestCase {

	@Test
	public void appJsonComesFromMemoryThenPreferenceThenCachedFile() throws Exception {
		Activity activity = activity();
		// With nothing stored and no cached file, getJsonApp returns null.
		assertNull(AppsBuilderApplication.getJsonApp(activity));

		Utilities.setCacheJsonFile(activity, sampleApp().toString());
		JSONObject fromFile = AppsBuilderApplication.getJsonApp(activity);
		assertEquals("Sample app", fromFile.getString("name"));
		// Setting null keeps the object already in memory, and the same instance comes back.
		AppsBuilderApplication.setJsonApp(activity, null);
		assertSame(fromFile, AppsBuilderApplication.getJsonApp(activity));

		// Even with the file deleted and memory cleared, the JSON still loads, so the earlier load
		// kept another stored copy.
		new File(activity.getCacheDir(), "app_1/app.json").delete();
		setStatic("jsonApp", null);
		assertEquals("Sample app", AppsBuilderApplication.getJsonApp(activity).getString("name"));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));

		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, fromFile));
		// Both an empty categories array and a null object fail the integrity check.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
	}

	@Test
	public void categoryTreeFollowsTheIndexPath() throws Exception {
		Activity activity = activity();
		AppsBuilderApplication.setJsonApp(activity, sampleApp());
		ArrayList<Integer> path = new ArrayList<Integer>(Arrays.asList(0, 1));

		// Each index selects one level down the tree. addContentToTree hangs the new array under
		// the node the path reaches, so appending 0 reaches Sport.
		assertEquals("World", AppsBuilderApplication.getABCategory(activity, path).getString("title"));
		app.addContentToTree(activity, path, new JSONArray("[{\"title\": \"Sport\"}]"));
		path.add(0);
		assertEquals("Sport", AppsBuilderApplication.getABCategory(activity, path).getString("title"));
		// An index past the end gives null rather than throwing.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 5))));
	}

	@Test
	public void serverAndAppIdRules() throws Exception {
		Activity activity = activity();
		String baseurl = activity.getString(R.string.baseurl);

		// setServer takes a URL only in demo mode. An empty URL, or any URL outside demo mode,
		// leaves the baseurl resource.
		setStatic("demo", true);
		app.setServer(activity, "http://localhost:1/");
		assertEquals("http://localhost:1/", app.getServer());
		app.setServer(activity, "");
		assertEquals(baseurl, app.getServer());
		setStatic("demo", false);
		app.setServer(activity, "http://localhost:1/");
		assertEquals(baseurl, app.getServer());

		assertEquals(1, AppsBuilderApplication.getAppId(activity));
		app.setAppId(activity, 7);
		assertEquals(7, AppsBuilderApplication.getAppId(activity));
	}

	@Test
	public void feedKeyReadsOnce() throws Exception {
		Activity activity = activity();
		// The returned key reads its feed once, and a second read gives null.
		String key = app.setNextFeed(activity, new JSONObject("{\"page\": 3}"));

		assertEquals(3, app.getFeed(activity, key).getInt("page"));
		assertNull(app.getFeed(activity, key));
	}

	@Test
	public void storedSettings() throws Exception {
		Activity activity = activity();

		// isFirstStart is true only the first time it is asked.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));

		AppsBuilderApplication.setParseInfo(activity, "parse-app", "parse-key");
		assertEquals("parse-key", app.getParseInfo(activity).getString("client_key"));
		// Null values clear the Parse settings, which leaves an empty object rather than null.
		AppsBuilderApplication.setParseInfo(activity, null, null);
		assertEquals(0, app.getParseInfo(activity).length());
	}

	@Test
	public void mediaPlayerIsOnePerApplication() {
		// getMediaPlayer returns the same instance on every call.
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
	}
}
