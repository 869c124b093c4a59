/*
 * Starts the SDK on a plain Activity with prepare_ads false, after writing the backend URL into
 * the preferences itself as the example does. No getCampaign request may be made until
 * displayFullScreenAd, and exactly one after it.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.device;
import static com.GALRIRO.example.ExampleHost.runFor;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adbackend.AdBackend;

/* VisualTAPInit_ads with prepare_ads false: init prepares no ad; one is prepared when the app asks to show it. */
@RunWith(RobolectricTestRunner.class)
public class InitWithoutAdsTest {
	@Test
	public void preparesNoAdUntilOneIsShown() throws Exception {
		AdBackend backend = AdBackend.start(0);
		// device() runs before init so the SDK finds an ANDROID_ID and Google Play services on the
		// device.
		device();
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("GALRIRO_serverURL", backend.baseURL()).commit();
		VisualTAPActivity.VisualTAPInit_ads(app, "123456", false);
		waitFor(() -> VisualTAPActivity.isLogged() && !VisualTAPActivity.isLogging(), "the start logged");
		runFor(500); // time for an ad, if init prepares one
		assertNull(VisualTAPActivity.webView);
		assertEquals(0, backend.requests.stream().filter(r -> r.contains("myCommand=getCampaign")).count());

		VisualTAPActivity.displayFullScreenAd();
		waitForAd(null);
		// The count is taken after waitForAd, which waits until the WebView stays the same for 300
		// ms, so a refetch in that time would show here.
		assertEquals(1, backend.requests.stream().filter(r -> r.contains("myCommand=getCampaign")).count());
		backend.stop();
	}
}
