/*
 * Launches the example app with product 999999, which the test expects the backend to reject. The
 * SDK must keep sending logBootUp, including after displayFullScreenAd, without ever asking for a
 * campaign or building an ad.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adbackend.AdBackend;

/* A product the backend rejects never gets an ad. */
@RunWith(RobolectricTestRunner.class)
public class RejectedProductTest {
	@Test
	public void preparesAndShowsNoAd() throws Exception {
		AdBackend backend = AdBackend.start(0);
		launch(backend.baseURL(), "999999");
		// Waiting for the count to reach 2, and then 4 after displayFullScreenAd, gives the SDK
		// time to act on the rejection before and after the display call.
		waitFor(() -> backend.requests.stream().filter(r -> r.contains("myCommand=logBootUp")).count() >= 2, "logBootUp answered twice");
		VisualTAPActivity.displayFullScreenAd();
		waitFor(() -> backend.requests.stream().filter(r -> r.contains("myCommand=logBootUp")).count() >= 4, "two more starts");

		assertEquals(0, backend.requests.stream().filter(r -> r.contains("myCommand=getCampaign")).count());
		assertNull(VisualTAPActivity.webView);
		assertFalse(VisualTAPActivity.adsPrepared());
		assertFalse(VisualTAPActivity.isLogged());
		backend.stop();
	}
}
