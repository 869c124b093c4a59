/*
 * Puts the example's ad on screen, then fakes two taps whose hit-test result is an image with a
 * given src: first the background, then the close button. Only the second may remove the ad and
 * clear the SDK's webView and ad_shown.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.adOnScreen;
import static com.GALRIRO.example.ExampleHost.launch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import adbackend.AdBackend;

/* A touch on the close button takes the ad off the screen; a touch on the background closes nothing. */
@RunWith(RobolectricTestRunner.class)
public class CloseAdTest {
	@Test
	public void closesOnTheCloseButtonOnly() throws Exception {
		AdBackend backend = AdBackend.start(0);
		launch(backend.baseURL(), "123456");
		WebView ad = adOnScreen();

		touch(ad, backend.baseURL() + "visualtap_background.png");
		assertNotNull(ad.getParent());
		assertSame(ad, VisualTAPActivity.webView);

		touch(ad, backend.baseURL() + "visualtap_close_button.png");
		assertNull(ad.getParent());
		assertNull(VisualTAPActivity.webView);
		assertFalse(VisualTAPActivity.ad_shown);
		backend.stop();
	}

	/** The engine's part: a tap on the image with this src. */
	private static void touch(WebView ad, String imageSrc) {
		// Robolectric's WebView does no hit testing, so the result getHitTestResult returns is set
		// first; only its src differs between the two taps.
		shadowOf(ad).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageSrc));
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no ACTION_UP; the coordinates do not matter because the
		// hit result is fixed beforehand.
		ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
	}
}
