package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.loadPage;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.GALRIRO.example.ExampleActivity;

import adbackend.AdBackend;

/* Asked for before the ad is ready (as the example does), the ad goes over the app's content once its page has loaded. */
@RunWith(RobolectricTestRunner.class)
public class ShowAdTest {
	@Test
	public void showsTheAdOnceItsPageHasLoaded() throws Exception {
		AdBackend backend = AdBackend.start(0);
		ExampleActivity app = launch(backend.baseURL(), "123456");
		WebView ad = waitForAd(null);
		assertNull(ad.getParent());

		loadPage(ad);
		waitFor(() -> ad.getParent() != null, "the ad on screen");
		assertSame(app.findViewById(android.R.id.content), ad.getParent());
		backend.stop();
	}
}
