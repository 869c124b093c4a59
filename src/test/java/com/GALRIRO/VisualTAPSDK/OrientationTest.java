/*
 * Launches the example app, waits for the portrait ad and plants a request marker in the
 * GALRIRO_android_id preference. It then switches Robolectric to landscape and waits both for a
 * new WebView with the landscape text and for the marker to be replaced by the device's
 * ANDROID_ID.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.html;
import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.GALRIRO.example.ExampleActivity;

import adbackend.AdBackend;

/* The SDK watches the screen: when it turns, the ad is rebuilt from the other orientation's page, and a requested ANDROID_ID is written. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
	@Test
	public void rebuildsTheAdForTheNewOrientationAndAnswersTheAndroidIdRequest() throws Exception {
		AdBackend backend = AdBackend.start(0);
		ExampleActivity app = launch(backend.baseURL(), "123456");
		WebView portrait = waitForAd(null);
		// The <br> breaks appear in the portrait text but not in the landscape text checked below,
		// which tells the two pages apart.
		assertTrue(html(portrait).contains("Summer sale:<br>all shoes<br>half price"));
		SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), 0);
		preferences.edit().putString("GALRIRO_android_id", "request").commit();

		// +land adds the landscape qualifier to the current configuration, which changes the
		// orientation the SDK sees.
		RuntimeEnvironment.setQualifiers("+land");
		WebView landscape = waitForAd(portrait);
		assertTrue(html(landscape).contains("Summer sale: all shoes half price"));
		waitFor(() -> !preferences.getString("GALRIRO_android_id", "").equals("request"), "the ANDROID_ID written");
		// The expected value is the ANDROID_ID that device() wrote during launch.
		assertEquals("5fa7c9e2b13d4e80", preferences.getString("GALRIRO_android_id", null));
		backend.stop();
	}
}
