/*
 * Plays one whole click through the example app and the backend: the ad is put on screen and its
 * link is tapped through the WebView client. The test then checks the browser intent, the removed
 * view, the abandoned campaign, and the next getCampaign request and page.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.adOnScreen;
import static com.GALRIRO.example.ExampleHost.html;
import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.link;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.GALRIRO.example.ExampleActivity;

import adbackend.AdBackend;

/* A click opens the link in a browser, takes the ad off the screen, remembers the CPC campaign as abandoned,
 * and the next ad is another campaign. */
@RunWith(RobolectricTestRunner.class)
public class ClickAdTest {
	@Test
	public void opensTheLinkAndPreparesAnotherCampaign() throws Exception {
		AdBackend backend = AdBackend.start(0);
		ExampleActivity app = launch(backend.baseURL(), "123456");
		WebView ad = adOnScreen();
		String target = link(ad);

		// True means the client handled the URL itself instead of letting the WebView navigate to
		// it.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, target));
		// waitForAd(ad) waits for a WebView other than the clicked one, so it returns only after
		// the SDK has prepared the next ad.
		WebView next = waitForAd(ad);

		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(target, browser.getDataString());
		assertNull(ad.getParent());
		assertEquals("101", VisualTAPActivity.abandoned_campaign_metas.get(0).get_camp_id());
		// The last request is the getCampaign for that next ad; it carries 101 as abandoned, and
		// the backend skips abandoned ids, so it serves 102.
		String lastRequest = backend.requests.get(backend.requests.size() - 1);
		assertTrue(lastRequest, lastRequest.endsWith("&abandoned_campaigns=101"));
		assertTrue(html(next).contains("https://games.example/puzzle?campaign=102"));
		backend.stop();
	}
}
