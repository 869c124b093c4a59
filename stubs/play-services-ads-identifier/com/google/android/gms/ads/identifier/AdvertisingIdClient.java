/*
 * Stand-in for Google Play services' advertising-id client, which no registry reachable here serves.
 * It holds only what the SDK calls: getAdvertisingIdInfo(context).getId(). The id is a random UUID,
 * the same for the life of the process, as a device's advertising id stays the same between calls.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info INFO = new Info(UUID.randomUUID().toString());

	public static Info getAdvertisingIdInfo(Context context) {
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
