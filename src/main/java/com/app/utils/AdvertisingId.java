package com.app.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id through Google Play services. It blocks, so it must not run on the main
 * thread, and any failure is thrown to the caller.
 */
public final class AdvertisingId {
	public static String getAdvertisingId(Context context) throws Exception {
		return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}

	public static boolean isLimitAdTrackingEnabled(Context context) throws Exception {
		return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
	}
}
