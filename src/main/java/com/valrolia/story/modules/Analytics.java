/*
 * Thin React Native bridge, registered as "BCAnalytics", that forwards every JS call to the helper
 * Analytics object obtained when the module is built. JS can append single events, start or pause
 * automatic capture of a list of events, and configure the upload URL, cache size, duration,
 * auto-report flag and ids. None of these methods returns anything to JS.
 */
package com.valrolia.story.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.net.MalformedURLException;
import java.net.URL;

public class Analytics extends ReactContextBaseJavaModule  {
    private static String TAG = "Analytics";
    /**
     * Obtained through getInstance with the React context, so it may be shared with other native
     * users of the helper.
     */
    private com.valrolia.story.helpers.Analytics mAnalytics;

    public Analytics(ReactApplicationContext reactContext) {
        super(reactContext);
        mAnalytics = com.valrolia.story.helpers.Analytics.getInstance(reactContext);
    }

    @Override
    public String getName() {
        return "BCAnalytics";
    }

    @ReactMethod
    public void append(String event) {
        mAnalytics.append(event);
    }

    @ReactMethod
    public void startAutoCapture(ReadableArray events) {
        mAnalytics.startAutoCapture(events.toArrayList());
    }

    @ReactMethod
    public void pauseAutoCapture(ReadableArray events) {
        mAnalytics.pauseAutoCapture(events.toArrayList());
    }

    /**
     * Only keys present in options are applied, so a partial map leaves the other settings as they
     * were. A malformed url is only printed, and because url is checked first, the remaining keys
     * in that call are then skipped.
     */
    @ReactMethod
    public void config(ReadableMap options) {
        try {
            if (options.hasKey("url")) {
                mAnalytics.setUploadUrl(new URL(options.getString("url")));
            }
            if (options.hasKey("cacheSize")) {
                mAnalytics.setCacheSize(options.getInt("cacheSize"));
            }
            if (options.hasKey("duration")) {
                mAnalytics.setDuration(options.getInt("duration"));
            }
            if (options.hasKey("autoReport")) {
                mAnalytics.setAutoReport(options.getBoolean("autoReport"));
            }
            if (options.hasKey("deviceId")) {
                mAnalytics.setDeviceId(options.getString("deviceId"));
            }
            if (options.hasKey("userId")) {
                mAnalytics.setUserId(options.getString("userId"));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
