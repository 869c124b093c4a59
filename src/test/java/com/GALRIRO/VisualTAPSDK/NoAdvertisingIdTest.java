/*
 * Launches the example app without calling device(), so no Google Play services package is
 * installed, and checks over the next second that init stops, never logs the start and sends the
 * backend nothing.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.runFor;
import static com.GALRIRO.example.ExampleHost.startIntent;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.GALRIRO.example.ExampleActivity;

import adbackend.AdBackend;

/* Init on a device without Google Play services: the advertising id can't be read, and init ends instead of retrying. */
@RunWith(RobolectricTestRunner.class)
public class NoAdvertisingIdTest {
	@Test
	public void endsInitWithoutRetrying() throws Exception {
		AdBackend backend = AdBackend.start(0);
		Robolectric.buildActivity(ExampleActivity.class, startIntent(backend.baseURL(), "123456")).setup();
		runFor(500); // init ends
		long end = System.currentTimeMillis() + 500;
		// The supplier asserts on every loop pass, so isLogging being true at any moment in the
		// half second fails the test; it returns true only once the time is up.
		waitFor(() -> {
			assertFalse("init still running", VisualTAPActivity.isLogging());
			return System.currentTimeMillis() > end;
		}, "half a second with no init running");
		assertFalse(VisualTAPActivity.isLogged());
		// Zero requests: not even getServerURL or logBootUp reaches the backend.
		assertEquals(0, backend.requests.size());
		backend.stop();
	}
}
