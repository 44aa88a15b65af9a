/*
 * Runs the start-up jobs and sign-in paths end to end against the local AppServer. Each test
 * builds a fresh activity, works the dialogs through AppTestCase's type and click helpers, and
 * reads the outcome from an Answer. Server replies come back on download threads and reach views
 * only when the main looper runs, so network work is awaited. A check of Answer.result straight
 * after a click means the job answered on that click. Connectivity and Bluetooth state are set
 * through Robolectric shadows.
 */
package com.altaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.altaro.AppsBuilderApplication.ABResult;
import com.facebook.Session;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppJobsTest extends AppTestCase {

	/**
	 * The sample JSON is stored before the job starts so the job sees the sample app's settings.
	 * The address is then entered in the login view the job shows.
	 */
	private View signUp(Activity activity, Answer answer, String email) throws Exception {
		AppsBuilderApplication.setJsonApp(activity, sampleApp());
		app.mailingList(activity, answer);
		View login = activity.findViewById(R.id.login);
		type(login, R.id.email, email);
		click(login, R.id.yes);
		return login;
	}

	@Test
	public void mailingListSignUpReachesTheServer() throws Exception {
		Activity activity = activity();
		Answer answer = new Answer();

		View login = signUp(activity, answer, "anna@example.com");
		assertEquals("Join our mailing list", text(login, R.id.message));
		assertEquals(View.GONE, login.getVisibility());
		View bar = activity.findViewById(R.id.mbContainer);
		assertEquals("Thank you for joining!", text(bar, R.id.mbMessage));
		click(bar, R.id.mbButton);
		// The job answers only once the thank-you bar is dismissed, so the result is checked after
		// that click.
		assertEquals(ABResult.SUCCESS, answer.result);
		// The server records addresses on its own thread, so the test polls instead of checking
		// once.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.emails.contains("anna@example.com");
			}
		});

		// After a sign-up, a second run answers SUCCESS at once and leaves the dialog hidden.
		Answer again = new Answer();
		app.mailingList(activity, again);
		assertEquals(ABResult.SUCCESS, again.result);
		assertEquals(View.GONE, login.getVisibility());
	}

	@Test
	public void invalidEmailKeepsTheMailingListDialog() throws Exception {
		Activity activity = activity();
		Answer answer = new Answer();

		View login = signUp(activity, answer, "anna@");
		// An address without a domain is refused on the device: the dialog stays open and the job
		// has not answered.
		assertEquals("Please insert a valid email.", text(activity.findViewById(R.id.mbContainer), R.id.mbMessage));
		assertEquals(View.VISIBLE, login.getVisibility());
		assertNull(answer.result);

		// Declining still ends the job with SUCCESS and marks the list as registered.
		click(login, R.id.no);
		assertEquals(ABResult.SUCCESS, answer.result);
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void promoPopupShowsTheServerHtml() throws Exception {
		Activity activity = activity();
		Answer answer = new Answer();

		app.promoPopup(activity, answer);
		View popup = awaitShown(activity, R.id.promopopupContainer);
		WebView content = popup.findViewById(R.id.content);
		// The WebView shadow records the last loadDataWithBaseURL call, which is how the popup's
		// HTML is read.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
		assertNull(answer.result);
		click(popup, R.id.mbButton);
		// Dismissing leaves the popup INVISIBLE rather than GONE, and the job answers only then.
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(ABResult.SUCCESS, answer.result);
	}

	@Test
	public void emptyPromoOrSilentServerReportsSuccessWithoutPopup() throws Exception {
		Activity activity = activity();
		Answer empty = new Answer();
		Answer silent = new Answer();

		// App id 2 gets an empty promo. Demo mode is then switched on so setServer takes effect,
		// pointing at an address where nothing answers.
		app.setAppId(activity, 2);
		app.promoPopup(activity, empty);
		assertEquals(ABResult.SUCCESS, await(empty));
		setStatic("demo", true);
		app.setServer(activity, "http://localhost:1/");
		app.promoPopup(activity, silent);
		assertEquals(ABResult.SUCCESS, await(silent));
		// Neither case adds the popup view to the activity.
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void loginAndLogoutThroughTheServer() throws Exception {
		Activity activity = activity();
		Answer answer = new Answer();

		app.checkAuthApp(activity, null, sampleApp(), answer, true);
		View login = logIn(activity, "pass1234");
		assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
		// The login answer comes from a runnable posted from the download thread, so the test
		// waits for it.
		assertEquals(ABResult.SUCCESS, await(answer));
		assertEquals(View.GONE, login.getVisibility());
		assertTrue(app.enabledUserProfile(activity));
		assertTrue(app.isButtonMenuLogoutHome(activity));
		assertTrue(app.getTimeoutAuthentication(activity) > 0);

		Answer logout = new Answer();
		app.logout(activity, logout);
		// The logout listener gets the raw reply text, which is parsed here to read the server's
		// result field.
		assertEquals("ok", new JSONObject((String) await(logout)).getString("result"));
		assertFalse(app.getButtonLogoutEnabled(activity));
		Answer again = new Answer();
		// After logout no profile is stored, so auth shows the login view again and waits with no
		// answer.
		app.checkAuthApp(activity, null, sampleApp(), again, true);
		assertEquals(View.VISIBLE, login.getVisibility());
		assertNull(again.result);
	}

	@Test
	public void refusedLoginKeepsTheDialog() throws Exception {
		Activity activity = activity();
		Answer answer = new Answer();

		app.checkAuthApp(activity, null, sampleApp(), answer, false);
		View login = logIn(activity, "wrong");
		assertEquals("Wrong email or password.", text(awaitShown(activity, R.id.mbContainer), R.id.mbMessage));
		assertEquals(View.VISIBLE, login.getVisibility());
		assertFalse(app.enabledUserProfile(activity));

		click(login, R.id.no);
		assertEquals(ABResult.FAILED, answer.result);
	}

	@Test
	public void authPassesWithoutAuthOrWhenDisabled() throws Exception {
		Activity activity = activity();
		Answer none = new Answer();
		Answer disabled = new Answer();
		// Both JSONs pass at once without inflating the login view: one has no auth block, the
		// other has auth with enable false.
		JSONObject json = new JSONObject("{\"categories\": [{}], \"pageoption\": {}}");

		app.checkAuthApp(activity, null, json, none, true);
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {\"auth\": {\"enable\": false}}}"), disabled, true);
		assertEquals(ABResult.SUCCESS, none.result);
		assertEquals(ABResult.SUCCESS, disabled.result);
		assertNull(activity.findViewById(R.id.login));

		// A logout button left on is turned off by checkForAuth when the stored JSON has no auth.
		app.setButtonLogout(activity, true, false);
		AppsBuilderApplication.setJsonApp(activity, json);
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	/**
	 * Waits until the stored profile contains the active session's access token.
	 */
	private void facebookLogin(final Activity activity, Answer answer) throws Exception {
		app.facebookLoginClicked(activity, "fb-app", null, answer);
		final String token = Session.getActiveSession().getAccessToken();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app.getUserProfile(activity).contains(token);
			}
		});
	}

	@Test
	public void facebookLoginRegistersTheToken() throws Exception {
		Activity activity = activity();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		Answer answer = new Answer();

		// With no active network, the login stops at a connection message, opens no session and
		// does not answer.
		shadowOf(manager).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, answer);
		assertEquals("Check your internet connection", text(activity.findViewById(R.id.mbContainer), R.id.mbMessage));
		assertFalse(Session.getActiveSession().isOpened());
		assertNull(answer.result);

		// The saved network info is put back for the real attempt.
		shadowOf(manager).setActiveNetworkInfo(network);
		facebookLogin(activity, answer);
		assertEquals(ABResult.SUCCESS, answer.result);
		assertTrue(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLogoutClosesTheSession() throws Exception {
		Activity activity = activity();

		facebookLogin(activity, new Answer());
		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void beaconSyncKeepsDroppedBeaconsDisabled() throws Exception {
		Activity activity = activity();
		JSONObject json = sampleApp();
		Answer first = new Answer();
		Answer second = new Answer();
		Answer none = new Answer();

		AppsBuilderApplication.setJsonApp(activity, json);
		// Between runs the JSON is edited in place: the first beacon is dropped, the one left gets
		// a new message, and Bluetooth is on for the second run.
		app.beacons(activity, first);
		JSONArray beacons = json.getJSONArray("beacons");
		beacons.remove(0);
		beacons.getJSONObject(0).put("message", "Changed");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.beacons(activity, second);
		assertEquals(ABResult.SUCCESS, first.result);
		assertEquals(ABResult.SUCCESS, second.result);

		DBBeaconsAdapter db = new DBBeaconsAdapter(activity).open();
		Cursor rows = db.getAllBeacons();
		// The dropped beacon keeps its row with enabled 0. The remaining beacon is updated in
		// place rather than added again.
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals(0, rows.getInt(rows.getColumnIndex("enabled")));
		rows.moveToNext();
		assertEquals(1, rows.getInt(rows.getColumnIndex("enabled")));
		assertEquals("Changed", rows.getString(rows.getColumnIndex("message")));
		db.close();

		// An app JSON without beacons still answers SUCCESS.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}]}"));
		app.beacons(activity, none);
		assertEquals(ABResult.SUCCESS, none.result);
	}

	@Test
	public void imageLoaderCachesOnDiskAndInMemory() throws Exception {
		Activity activity = activity();
		String url = app.getServer() + "images/logo.png";
		Answer answer = new Answer();

		// The first get downloads the image and writes it under the app's cache folder. The second
		// is answered from memory, so its returned container already holds the bitmap.
		AppsBuilderApplication.getImageLoader(activity).get(url, answer);
		assertEquals(16, ((Bitmap) await(answer)).getWidth());
		assertTrue(new File(activity.getCacheDir(), "app_1/images").list().length > 0);
		assertNotNull(AppsBuilderApplication.getImageLoader(activity).get(url, new Answer()).getBitmap());
	}
}
