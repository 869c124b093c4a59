/*
 * Launches the example app, takes the first ad's WebView and checks the getCampaign request, the
 * page loaded into it and the campaign fields the SDK parsed. It then checks that adsPrepared
 * turns true only once the host reports the page as loaded.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.html;
import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.loadPage;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.GALRIRO.example.ExampleActivity;

import adbackend.AdBackend;

/* The campaign is asked for with the device's data, parsed, and its page filled in and loaded. */
@RunWith(RobolectricTestRunner.class)
public class PrepareAdTest {
	@Test
	public void preparesTheCampaignOfTheCurrentOrientation() throws Exception {
		AdBackend backend = AdBackend.start(0);
		ExampleActivity app = launch(backend.baseURL(), "123456");
		WebView ad = waitForAd(null);
		String userId = app.getSharedPreferences(app.getPackageName(), 0).getString("GALRIRO_userID", null);

		String request = backend.requests.stream().filter(r -> r.contains("myCommand=getCampaign")).findFirst().get();
		// The OS version sits between this fixed prefix and the suffix below and is not checked,
		// hence the split into startsWith and endsWith.
		assertTrue(request, request.startsWith("POST /sdk_backend/returnHandler_android.php myCommand=getCampaign&productID=123456&productOS=android&OSVersion="));
		// 320 and 470 match Robolectric's default w320dp-h470dp screen; 320/470 is about 0.681,
		// sent as 0.68.
		assertTrue(request, request.endsWith("&deviceType=android&screenresX=320&screenresY=470&aspectRatio=0.68&userID=" + userId));

		String page = html(ad);
		assertTrue(page, page.startsWith("<html>") && page.contains("Summer sale:<br>all shoes"));
		// The link carries the campaign, user, product, OS and the ANDROID_ID set by device(),
		// joined by _AND_; the closing quote and style make sure this is the whole href value.
		assertTrue(page, page.contains("campaign=101_AND_user=" + userId + "_AND_product=123456_AND_os=android_AND_device=5fa7c9e2b13d4e80\" style"));
		// No {vt_ tag or _IS_ separator from the backend's reply may survive into the page.
		assertFalse(page, page.contains("{vt_") || page.contains("_IS_"));
		assertEquals("101", VisualTAPActivity.my_campaign_id);
		assertEquals("CPC", VisualTAPActivity.my_campaign_type);
		assertEquals("none", VisualTAPActivity.my_campaign_rule);
		assertEquals(60000, VisualTAPActivity.my_campaign_duration);

		// Loading data into the WebView is not enough; adsPrepared waits for the page-load
		// callbacks, which loadPage plays.
		assertFalse(VisualTAPActivity.adsPrepared());
		loadPage(ad);
		assertTrue(VisualTAPActivity.adsPrepared());
		backend.stop();
	}
}
