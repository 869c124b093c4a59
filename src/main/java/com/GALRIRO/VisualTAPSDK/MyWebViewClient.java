package com.GALRIRO.VisualTAPSDK;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/* this defines our own webview client, which handles several business logics
 * 1. it judges whether the ad page is properly loaded or not, and display the fullscreen ad
 * 		when the judgement is positive
 * 2. it destroys the the fullscreen ad page, prepare for the next ad, and jumps to the
 * 		target url when a user clicks on the ad
 */

class MyWebViewClient extends WebViewClient {
	boolean loadingFinished = false;
	boolean redirect = false;

	@Override
	public void onPageFinished(WebView view, String url) {
		loadingFinished = true;
		// indicate the page has loaded
		VisualTAPActivity.ad_loaded = true;

		// only display the ad if user has tried to display the ad before
		if (VisualTAPActivity.ad_shown) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					VisualTAPActivity.displayFullScreenAd();
				}
			}, 1);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		loadingFinished = false;
		VisualTAPActivity.ad_loaded = false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
		if (VisualTAPActivity.is_debug) Log.d("AdSdk", "shouldoverride - before destroy");
		// now destroy fullscreen ad
		try {
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup parent = (ViewGroup)view.getParent();
					parent.removeView(view);
				}
			}
		} catch (Error e) {}

		if (VisualTAPActivity.is_debug) Log.d("AdSdk", "shouldoverride - destroy successful, now change ad shown to false");
		// 1ms later, mark the ad as no longer shown, remember the abandoned campaign and prepare the next ad
		new Handler().postDelayed(new Runnable() { 
			public void run() {
				VisualTAPActivity.ad_shown = false;
				// decide whether this campaign is to be remembered as abandoned
				boolean need_record = false;
				if((VisualTAPActivity.my_campaign_type.equalsIgnoreCase("CPI") || VisualTAPActivity.my_campaign_type.equalsIgnoreCase("CPC")) 
						|| (VisualTAPActivity.my_campaign_type.equalsIgnoreCase("cross") && VisualTAPActivity.my_campaign_rule.equalsIgnoreCase("first"))) {
					need_record = true;
				} else {
					need_record = false;
				}
				if (need_record && VisualTAPActivity.my_campaign_duration > 0) {  // CPI or CPC, or a cross campaign with the rule "first"
					// add the campaign to the list unless its camp_id is already there
					boolean not_in_the_table = true;
					if (VisualTAPActivity.abandoned_campaign_metas != null) {
						for (int i = 0 ; i < VisualTAPActivity.abandoned_campaign_metas.size(); i++) {
							if (VisualTAPActivity.abandoned_campaign_metas.get(i).get_camp_id().equalsIgnoreCase(VisualTAPActivity.my_campaign_id)) {
								not_in_the_table = false;
							}
						}
					} else {
						VisualTAPActivity.abandoned_campaign_metas = new ArrayList<abandoned_campaign_meta>();
					}
					if (not_in_the_table) VisualTAPActivity.abandoned_campaign_metas.add(new abandoned_campaign_meta(VisualTAPActivity.my_campaign_id, VisualTAPActivity.my_campaign_duration));
				} 
				VisualTAPActivity.prepareAd();
			}
		}, 1);
		
		new Handler().postDelayed(new Runnable() { 
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				view.getContext().startActivity(intent);
			}
		}, 1);
		return true;
	}
}
