// Stand-in for the Umeng analytics agent, which no registry here serves: it records page views with
// their durations and events with their attributes to the log.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
  private static final String TAG = "MobclickAgent";
  private static final Map<String, Long> sPageStarts = new HashMap<>();

  public static synchronized void onPageStart(String page) {
    sPageStarts.put(page, SystemClock.elapsedRealtime());
    Log.i(TAG, "page start " + page);
  }

  public static synchronized void onPageEnd(String page) {
    Long start = sPageStarts.remove(page);
    long duration = start == null ? 0 : SystemClock.elapsedRealtime() - start;
    Log.i(TAG, "page end " + page + " " + duration + " ms");
  }

  public static void onEventObject(Context context, String eventId, Map<String, Object> attributes) {
    Log.i(TAG, "event " + eventId + " " + attributes);
  }
}
