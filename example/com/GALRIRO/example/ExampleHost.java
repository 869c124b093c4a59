package com.GALRIRO.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.GALRIRO.VisualTAPSDK.VisualTAPActivity;

import adbackend.AdBackend;

/* Runs the README's example under Robolectric, Android's host here, against the stand-in backend:
 *   mvn -B -q test -Dtest=ExampleHost
 * Robolectric's WebView loads no pages, so the host plays the WebView engine's part: the page-load
 * callbacks, and a tap on the ad's link through the client's shouldOverrideUrlLoading. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	@Test
	public void run() throws Exception {
		AdBackend backend = AdBackend.start(0);
		ExampleActivity app = launch(backend.baseURL(), "123456");
		WebView ad = adOnScreen();
		System.out.println("preferences the SDK wrote: " + new TreeMap<String, Object>(app.getSharedPreferences(app.getPackageName(), 0).getAll()));
		System.out.println("isInstalled() = " + VisualTAPActivity.isInstalled() + ", isLogged() = " + VisualTAPActivity.isLogged());
		System.out.println("the ad on screen: " + html(ad));

		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, link(ad));
		WebView next = waitForAd(ad);
		Intent browser = shadowOf(app).getNextStartedActivity();
		System.out.println("the click started: " + browser.getAction() + " " + browser.getCategories() + " " + browser.getData());
		System.out.println("the next campaign loaded: " + html(next));
		backend.stop();
	}

	/** Starts the example app, as Android would, with the backend's base URL and the product id, on the device below. */
	public static ExampleActivity launch(String serverURL, String productID) {
		device();
		return Robolectric.buildActivity(ExampleActivity.class, startIntent(serverURL, productID)).setup().get();
	}

	/** Makes Robolectric's device one as the SDK finds it: with an ANDROID_ID and Google Play services. */
	public static void device() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5fa7c9e2b13d4e80");
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
	}

	/** The intent that starts the example app. */
	public static Intent startIntent(String serverURL, String productID) {
		return new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra(ExampleActivity.EXTRA_SERVER_URL, serverURL).putExtra(ExampleActivity.EXTRA_PRODUCT_ID, productID);
	}

	/** Runs the main looper, while the SDK's background tasks talk to the backend, until done holds. */
	public static void waitFor(BooleanSupplier done, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper, as waitFor does, for millis. */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end, millis + " ms");
	}

	/** Waits for the SDK to build an ad's WebView other than previous, and takes the one that stays: while its
	 * start-up's prepareAd retries run out, the SDK may fetch the ad once more. */
	public static WebView waitForAd(WebView previous) {
		waitFor(() -> VisualTAPActivity.webView != null && VisualTAPActivity.webView != previous, "an ad");
		WebView ad;
		do {
			ad = VisualTAPActivity.webView;
			runFor(300);
		} while (ad != VisualTAPActivity.webView);
		return ad;
	}

	/** Waits for the ad the app asked for at its start, and loads its page: the ad goes on screen. */
	public static WebView adOnScreen() {
		WebView ad = waitForAd(null);
		loadPage(ad);
		waitFor(() -> ad.getParent() != null, "the ad on screen");
		return ad;
	}

	/** The engine's part when the ad's page has loaded. */
	public static void loadPage(WebView ad) {
		WebViewClient client = shadowOf(ad).getWebViewClient();
		client.onPageStarted(ad, null, null);
		client.onPageFinished(ad, null);
	}

	public static String html(WebView ad) {
		return shadowOf(ad).getLastLoadDataWithBaseURL().data;
	}

	/** The target of the ad's link. */
	public static String link(WebView ad) {
		String html = html(ad);
		int start = html.indexOf("href=\"") + 6;
		return html.substring(start, html.indexOf('"', start));
	}
}
