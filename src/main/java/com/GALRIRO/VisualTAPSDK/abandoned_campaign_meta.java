/*
 * Holds a campaign id and an end time of now plus the given remaining milliseconds; isExpired is
 * true once that time has passed.
 */
package com.GALRIRO.VisualTAPSDK;

class abandoned_campaign_meta {

	private String camp_id = "-1";
	private long endtime = System.currentTimeMillis();
	
	public abandoned_campaign_meta (String set_camp_id, int left_duration) {
		camp_id = set_camp_id;
		endtime = System.currentTimeMillis() + left_duration;
	}
	public String get_camp_id() {
		return camp_id;
	}

	public boolean isExpired() {
		return endtime < System.currentTimeMillis();
	}


}
