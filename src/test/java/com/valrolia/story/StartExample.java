/*
 * Runnable walkthrough rather than a check: it launches MainActivity under Robolectric, lets three
 * seconds of main-looper time pass and prints the view tree. It then listens for device events and
 * calls each native module through Host, printing whether each call resolves or rejects. Nothing
 * is asserted, so the printed output is the only result.
 */
package com.valrolia.story;

import static com.valrolia.story.Host.array;
import static com.valrolia.story.Host.map;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start example (README's start command): starts the app as Android does, lets the splash pass,
 * prints the screen, then calls each native module by name as the JavaScript side would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static void print(View view, String indent) {
    // Views without an id print no id part, which also keeps View.NO_ID away from
    // getResourceEntryName, where it would throw.
    String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
    String tag = view.getTag() == null ? "" : " (React root view of " + view.getTag() + ")";
    System.out.println(indent + view.getClass().getSimpleName() + id + tag);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }

  private static void js(String module, String method, Object... args) {
    String call = module + "." + method;
    try {
      // Rejections are caught per call, so one failing module does not stop the remaining calls.
      System.out.println(call + " resolves " + Host.call(module, method, args));
    } catch (Throwable e) {
      System.out.println(call + " rejects " + e);
    }
  }

  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    System.out.println("Screen after 3 s:");
    print(activity.findViewById(android.R.id.content), "  ");

    // Registered before the module calls so events they emit, such as route-trace nodes, are
    // printed as they arrive.
    Host.context().addDeviceEventListener((name, data) -> System.out.println("event " + name + " " + data));
    System.out.println("BNDeviceInfo constants " + ((ReactContextBaseJavaModule) Host.module("BNDeviceInfo")).getConstants());
    // An empty id asks for the current id back instead of setting one, as AdditionalApiTest
    // expects.
    js("BNAdditionalApi", "setFaceBookAppId", "");
    js("BNAdditionalApi", "logScreenChange", "home", "reader");
    js("BNAdditionalApi", "logEvent", "read", map("chapter", "3"));
    js("BNAdditionalApi", "homedir");
    // Three statements run in one transaction on a database created on demand; the result holds
    // one array per statement.
    js("BNAdditionalApi", "queryDatabase", map("name", "library", "transaction", true, "autoCreate", true), array(
        map("sql", "CREATE TABLE book (title TEXT)", "params", array()),
        map("sql", "INSERT INTO book VALUES (?)", "params", array("Dune")),
        map("sql", "SELECT title FROM book", "params", array())));
    js("NBNotificationApi", "pushMessage", map("channelId", "chapterUpdate", "title", "New chapter", "content", "Chapter 3 is out", "notificationId", 1));
    js("BCAnalytics", "config", map("duration", 60000));
    js("BCAnalytics", "append", "{\"id\":\"open_book\"}");
    js("BCAnalytics", "pauseAutoCapture", array("touch_start"));
    js("BCAnalytics", "startAutoCapture", array("touch_start"));
    js("IPV4RouteTracer", "start", "127.0.0.1");
    // Gives the trace two seconds of wall time to emit hops before it is stopped.
    Thread.sleep(2000);
    js("IPV4RouteTracer", "stop");
  }
}
