// Stand-in for the GCM client library under Robolectric: every call does nothing and no
// registration id is ever issued.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void unregister(Context context) {
	}

	/** Does nothing: no registration id is issued. */
	public static void register(Context context, String... senderIds) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static boolean isRegistered(Context context) {
		return false;
	}

}
