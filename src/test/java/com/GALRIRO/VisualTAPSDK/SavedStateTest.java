/*
 * Drives ExampleActivity through pause, save and restore twice. The first cycle runs before any ad
 * exists and must not fail. The second runs with the ad's WebView holding one history entry, and
 * restoring must bring its history back to that single entry.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.device;
import static com.GALRIRO.example.ExampleHost.startIntent;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.GALRIRO.example.ExampleActivity;

import adbackend.AdBackend;

/* An app activity extending VisualTAPActivity saves and restores its state, with no ad yet and with the ad's WebView. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
	@Test
	public void keepsTheAdsStateAndNeedsNoAd() throws Exception {
		AdBackend backend = AdBackend.start(0);
		device();
		ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, startIntent(backend.baseURL(), "123456")).setup();
		// setup() returns before the ad is built, so this first cycle runs with webView still
		// null.
		assertNull(VisualTAPActivity.webView);
		app.pause().saveInstanceState(new Bundle()).restoreInstanceState(new Bundle()).resume();

		WebView ad = waitForAd(null);
		shadowOf(ad).pushEntryToHistory("https://localhost/ad");
		Bundle saved = new Bundle();
		app.pause().saveInstanceState(saved);
		// The copy keeps the saved bundle apart from changes made after saving, as a bundle
		// Android kept would be.
		saved = saved.deepCopy(); // as Android keeps it, apart from the live WebView
		// This entry is added after saving, so it must be gone once the state is restored.
		shadowOf(ad).pushEntryToHistory("https://shop.example/");
		app.restoreInstanceState(saved).resume();
		assertEquals(1, ad.copyBackForwardList().getSize());
		assertEquals("https://localhost/ad", ad.copyBackForwardList().getCurrentItem().getUrl());
		backend.stop();
	}
}
