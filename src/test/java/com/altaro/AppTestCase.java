/*
 * Base class for the Robolectric tests. It starts one AppServer per JVM on a fixed port from the
 * stub data folder. Before each test it clears the application's static state by reflection, so no
 * app JSON, demo flag or location client carries over between tests. Answer collects whatever an
 * app listener reports. The await helpers poll it while advancing the main looper, because replies
 * arrive on background threads.
 */
package com.altaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altaro.AppsBuilderApplication.ABResult;
import com.altaro.AppsBuilderApplication.DownloadData;
import com.altaro.AppsBuilderApplication.OnABAuthListener;
import com.altaro.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.altaro.AppsBuilderApplication.OnJobCompleteListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** Starts the stand-in server once and gives each test a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * The server is static and started only when null, so later test classes reuse the running
	 * one.
	 */
	static AppServer server;
	AppsBuilderApplication app;

	/** Answers the app's listeners; result holds the last answer. */
	static class Answer implements OnJobCompleteListener, OnABAuthListener, OnAsyncDownloadCompleteListener, ImageLoader.ImageListener {
		/**
		 * volatile because download threads write it while the test thread polls it.
		 */
		volatile Object result;

		public void callback(ABResult r) {
			result = r;
		}

		public void onAuthListener(ABResult r) {
			result = r;
		}

		public void onAsyncDownloadComplete(DownloadData response) {
			result = response._result;
		}

		public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
			// When an image is not cached, ImageLoader first calls back at once with a null
			// bitmap. Skipping that call leaves result null until the decoded image or an error
			// arrives.
			if (container.getBitmap() != null) {
				result = container.getBitmap();
			}
		}

		public void onErrorResponse(VolleyError error) {
			result = error;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = AppServer.start(8765, new File("stubs/server/data"));
		}
	}

	@Before
	public void resetApp() throws Exception {
		// Static fields outlive each test within the JVM, so they are reset by name. A renamed
		// field makes setStatic throw NoSuchFieldException.
		setStatic("jsonApp", null);
		setStatic("demo", false);
		AppsBuilderApplication.mLocationClient = null;
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		app.setAppId(null, 0);
	}

	static void setStatic(String name, Object value) throws Exception {
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Activity activity() {
		// setup takes the activity through to resumed, so views can be added to its content.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static JSONObject sampleApp() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/app/1.json")), "UTF-8"));
	}

	/** Runs the main looper, its clock along, until done holds, for five seconds at most. */
	static void await(Callable<Boolean> done) throws Exception {
		// 250 rounds of 20 ms make the five-second limit. Each round sleeps so background threads
		// can run, then runs the main-looper tasks due in the next 20 ms.
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// This final check fails the test when the limit passes without done holding.
		assertTrue(done.call());
	}

	static Object await(final Answer answer) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Null means no answer yet, so a listener that answers null, such as a failed
				// download, makes this wait time out.
				return answer.result != null;
			}
		});
		return answer.result;
	}

	static View awaitShown(final Activity activity, final int id) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				View view = activity.findViewById(id);
				// A view that exists but is not VISIBLE does not count as shown.
				return view != null && view.getVisibility() == View.VISIBLE;
			}
		});
		return activity.findViewById(id);
	}

	/** Signs the sample user in through the login dialog with this password. */
	static View logIn(Activity activity, String password) {
		View login = activity.findViewById(R.id.login);
		type(login, R.id.email, "mario@example.com");
		type(login, R.id.password, password);
		click(login, R.id.yes);
		return login;
	}

	static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	static void click(View parent, int id) {
		parent.findViewById(id).performClick();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
