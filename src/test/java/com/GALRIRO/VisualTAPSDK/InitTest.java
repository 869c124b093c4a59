/*
 * Launches the example app and, once init has logged the start and finished, checks what it left
 * in the app's preferences and what the backend received: one tracked install under the user id
 * and one logBootUp for product 123456.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.GALRIRO.example.ExampleActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import adbackend.AdBackend;

/* Init registers the install once and logs the start. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Test
	public void registersTheInstallAndLogsTheStart() throws Exception {
		AdBackend backend = AdBackend.start(0);
		ExampleActivity app = launch(backend.baseURL(), "123456");
		// Waiting for both conditions means init has finished, so the assertions below see its
		// final state.
		waitFor(() -> VisualTAPActivity.isLogged() && !VisualTAPActivity.isLogging(), "the start logged");

		String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
		// The expected user id is rebuilt here: SHA-512 of the advertising id's UTF-8 bytes, read
		// as a non-negative BigInteger and printed in hex, so any leading zero nibbles are
		// dropped.
		String userId = new BigInteger(1, MessageDigest.getInstance("SHA-512").digest(adId.getBytes(StandardCharsets.UTF_8))).toString(16);
		SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), 0);
		assertEquals(userId, preferences.getString("GALRIRO_userID", null));
		assertEquals(backend.baseURL(), preferences.getString("GALRIRO_serverURL", null));
		assertEquals(1, preferences.getInt("GALRIRO_urlfound", 0));
		assertEquals(1, preferences.getInt("GALRIRO_isInstalled", 0));
		assertTrue(VisualTAPActivity.isInstalled());
		// Set equality shows that this user id is the only one tracked; repeats of the same id
		// would collapse in the set.
		assertEquals(Set.of(userId), backend.installs);
		assertEquals(1, backend.requests.stream().filter(r -> r.contains("myCommand=logBootUp&productID=123456")).count());
		backend.stop();
	}
}
