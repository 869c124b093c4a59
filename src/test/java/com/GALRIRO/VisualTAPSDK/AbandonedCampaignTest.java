/*
 * Drives MyWebViewClient's click handling directly, with the shared campaign fields set by hand
 * before each click, and checks which campaign ids end up in abandoned_campaign_metas and in what
 * order.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* Which clicked campaigns are remembered as abandoned: CPI and CPC, and cross with rule "first", each only with a duration, once. */
@RunWith(RobolectricTestRunner.class)
public class AbandonedCampaignTest {
	@Test
	public void remembersPaidAndFirstCrossCampaignsWithADuration() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// Six clicks: types in mixed case, a cross with rule "all", a zero duration and a repeat
		// of id 1; only 1, 2 and 3 must be kept, in click order.
		click(app, "1", "CPI", "none", 60000);
		click(app, "2", "cpc", "none", 60000);
		click(app, "3", "cross", "first", 60000);
		click(app, "4", "cross", "all", 60000);
		click(app, "5", "CPC", "none", 0);
		click(app, "1", "CPI", "none", 60000);

		List<String> remembered = new ArrayList<>();
		for (abandoned_campaign_meta meta : VisualTAPActivity.abandoned_campaign_metas) remembered.add(meta.get_camp_id());
		assertEquals(List.of("1", "2", "3"), remembered);
	}

	private static void click(Activity app, String id, String type, String rule, int duration) {
		VisualTAPActivity.my_campaign_id = id;
		VisualTAPActivity.my_campaign_type = type;
		VisualTAPActivity.my_campaign_rule = rule;
		VisualTAPActivity.my_campaign_duration = duration;
		// ad_shown is set true before each click, and the wait below is for it to turn false, so
		// each click is handled before the next one overwrites the shared fields.
		VisualTAPActivity.ad_shown = true;
		// A throwaway WebView on a bare activity is enough here, since no backend runs in this
		// test and only the client's own handling is checked.
		new MyWebViewClient().shouldOverrideUrlLoading(new WebView(app), "https://shop.example/");
		waitFor(() -> !VisualTAPActivity.ad_shown, "the click handled");
	}
}
