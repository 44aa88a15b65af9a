/*
 * Drives AppsBuilderMain under Robolectric against the app and server fields that AppTestCase
 * provides, through two launches. A normal start must go through login, the mailing-list prompt
 * and the promo popup in that order, and must leave the app JSON, a device id, a location client
 * and the typed email behind. A launch from a push notification must reach login with none of that
 * setup done.
 */
package com.altaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderMainTest extends AppTestCase {

	@Test
	public void startLoadsTheAppAndRunsTheChainToThePromoPopup() throws Exception {
		final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

		awaitShown(main, R.id.login);
		View login = logIn(main, "pass1234");
		// The mailing-list steps below only start once the app reports the user profile enabled
		// after the login with pass1234.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app.enabledUserProfile(main);
			}
		});

		assertEquals("Join our mailing list", text(login, R.id.message));
		type(login, R.id.email, "start@example.com");
		click(login, R.id.yes);
		// Clicking mbButton inside mbContainer is the step that must lead to the promo popup being
		// shown.
		click(main.findViewById(R.id.mbContainer), R.id.mbButton);
		View popup = awaitShown(main, R.id.promopopupContainer);

		// Each check covers one part of the startup chain: the app JSON is loaded and cached, a
		// device id is assigned, the location client is connected, and the email reached the
		// server's mailing list.
		assertEquals("Sample app", AppsBuilderApplication.getJsonApp(main).getString("name"));
		assertTrue(Utilities.getCacheJsonFile(main).contains("Sample app"));
		assertFalse(AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertTrue(server.emails.contains("start@example.com"));
		WebView content = popup.findViewById(R.id.content);
		// The popup's WebView gets its HTML through loadDataWithBaseURL, which the Robolectric
		// shadow records, so the offer text can be read back here.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
		click(popup, R.id.mbButton);
		assertEquals(View.INVISIBLE, popup.getVisibility());
	}

	@Test
	public void pushLaunchSkipsTheSetup() throws Exception {
		// The AB_NOTIFICATION_PUSH_INTENT extra marks the launch as coming from a push
		// notification.
		Intent push = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "news");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();

		awaitShown(main, R.id.login);
		// An empty id and a null location client show that device registration and location setup
		// never ran on this path.
		assertEquals("", AppsBuilderApplication.getAppsBuilderId(main));
		assertNull(AppsBuilderApplication.mLocationClient);
		assertFalse(app.isEnabledBluetoothNotification(main));
	}
}
