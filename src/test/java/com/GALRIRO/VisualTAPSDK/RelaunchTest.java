/*
 * Marks the app as installed in its preferences, then launches the example with a server URL under
 * /old_backend/. No trackInstall may be sent, the first request must ask that old URL for
 * getServerURL.php, and the preferences must end up with the backend's /sdk_backend/ URL.
 */
package com.GALRIRO.VisualTAPSDK;

import static com.GALRIRO.example.ExampleHost.launch;
import static com.GALRIRO.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adbackend.AdBackend;

/* A later launch: the install is not tracked again, and a server URL the backend does not confirm is switched to its answer. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchTest {
	@Test
	public void tracksNoInstallAgainAndFollowsTheConfirmedServerURL() throws Exception {
		AdBackend backend = AdBackend.start(0);
		Application application = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = application.getSharedPreferences(application.getPackageName(), 0);
		// GALRIRO_isInstalled=1 before launch plays the result of an earlier run.
		preferences.edit().putInt("GALRIRO_isInstalled", 1).commit();
		// Same host and port, only the path differs; the backend answers getServerURL.php under
		// any path with its /sdk_backend/ base.
		String oldURL = backend.baseURL().replace("/sdk_backend/", "/old_backend/");

		launch(oldURL, "123456");
		waitFor(() -> VisualTAPActivity.isLogged() && !VisualTAPActivity.isLogging(), "the start logged");

		assertTrue(VisualTAPActivity.isInstalled());
		assertEquals(0, backend.requests.stream().filter(r -> r.contains("myCommand=trackInstall")).count());
		assertTrue(backend.requests.get(0).startsWith("GET /old_backend/getServerURL.php"));
		// The URL from the answer replaces the one the example wrote, and urlfound is set to 1 as
		// well.
		assertEquals(backend.baseURL(), preferences.getString("GALRIRO_serverURL", null));
		assertEquals(1, preferences.getInt("GALRIRO_urlfound", 0));
		backend.stop();
	}
}
