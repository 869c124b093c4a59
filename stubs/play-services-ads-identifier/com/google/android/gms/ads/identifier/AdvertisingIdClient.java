/*
 * Stand-in for Google Play services' advertising-id client, which no registry reachable here serves.
 * It holds only what the SDK calls: getAdvertisingIdInfo(context).getId(). The id is a random UUID,
 * the same for the life of the process, as a device's advertising id stays the same between calls.
 * On a device without Google Play services, the id can't be read.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info INFO = new Info(UUID.randomUUID().toString());

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException("Google Play services is not installed");
		}
		return INFO;
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
