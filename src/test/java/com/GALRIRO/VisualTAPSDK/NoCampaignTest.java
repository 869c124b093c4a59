/*
 * Seeds abandoned_campaign_metas before launch, waits for the getCampaign carrying both ids, then
 * expires one entry and calls prepareAd again to see it served and pruned from the list.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.html;
import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.runFor;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static com.GALRIRO.example.ExampleHost.waitForAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adbackend.AdBackend;

/* Abandoned campaigns go with getCampaign until they expire: with every campaign abandoned nothing is prepared;
 * an expired one is dropped from the next request and served again. */
@RunWith(RobolectricTestRunner.class)
public class NoCampaignTest {
	@Test
	public void sendsTheAbandonedCampaignsUntilTheyExpire() throws Exception {
		AdBackend backend = AdBackend.start(0);
		// Set before launch so that the first getCampaign already carries both ids; the backend
		// skips abandoned ids, and the test expects none to be left.
		VisualTAPActivity.abandoned_campaign_metas = new ArrayList<>(List.of(new abandoned_campaign_meta("101", 60000), new abandoned_campaign_meta("102", 60000)));
		launch(backend.baseURL(), "123456");
		// The ids go joined by underscores in list order, here 101_102.
		waitFor(() -> backend.requests.stream().anyMatch(r -> r.endsWith("&abandoned_campaigns=101_102")), "getCampaign");
		runFor(500); // the answer handled
		assertNull(VisualTAPActivity.webView);

		// A negative duration should make 102 count as expired when the next request is built.
		VisualTAPActivity.abandoned_campaign_metas.set(1, new abandoned_campaign_meta("102", -1));
		VisualTAPActivity.prepareAd();
		assertTrue(html(waitForAd(null)).contains("campaign=102"));
		assertTrue(backend.requests.get(backend.requests.size() - 1).endsWith("&abandoned_campaigns=101"));
		// The expired entry must be removed from the list, not only left out of the request.
		assertEquals(1, VisualTAPActivity.abandoned_campaign_metas.size());
		backend.stop();
	}
}
