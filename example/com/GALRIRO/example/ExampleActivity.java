package com.GALRIRO.example;

import android.os.Bundle;

import com.GALRIRO.VisualTAPSDK.VisualTAPActivity;

/* The README's example: an app's activity that shows a full-screen ad when it starts.
 * The backend's base URL and the app's product id come in the starting intent. */
public class ExampleActivity extends VisualTAPActivity {
	public static final String EXTRA_SERVER_URL = "serverURL";
	public static final String EXTRA_PRODUCT_ID = "productID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the SDK reads its backend's address from the app's preferences
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
				.putString("GALRIRO_serverURL", getIntent().getStringExtra(EXTRA_SERVER_URL)).commit();
		VisualTAPInit_ads(this, getIntent().getStringExtra(EXTRA_PRODUCT_ID), true);
		displayFullScreenAd();
	}
}
