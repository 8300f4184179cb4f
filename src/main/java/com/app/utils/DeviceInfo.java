/*
 * Static helpers for device and app facts: a fixed OS name, the platform release string, a "pad"
 * or "phone" label, and the app's version name and code, the last three read through other
 * classes.
 */
package com.app.utils;

import android.content.Context;
import android.os.Build;

import com.valrolia.story.helpers.Analytics;

public final class DeviceInfo {
	public static String getOS() {
		return "android";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceType(Context context) {
		return com.valrolia.story.modules.DeviceInfo.isPadDevice(context) ? "pad" : "phone";
	}

	public static String getAppVersion(Context context) {
		return Analytics.getAppVersionName(context);
	}

	public static long getAppVersionCode(Context context) {
		return Analytics.getAppVersionCode(context);
	}
}
