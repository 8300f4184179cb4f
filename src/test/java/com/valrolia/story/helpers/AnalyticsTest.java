/*
 * Exercises the Analytics event cache and uploader through the BCAnalytics module and
 * MainActivity. Appended JSON events go into a cache file, which is rolled into an archive once it
 * passes the configured cacheSize and then posted gzipped to the configured URL, framed by
 * start_line and end_line records. Requests are read from a MockWebServer, and cache contents are
 * polled from disk because writing and uploading happen off the test thread. Activity tests check
 * that resume, touch and pause are recorded automatically.
 */
package com.valrolia.story.helpers;

import static com.valrolia.story.Host.array;
import static com.valrolia.story.Host.call;
import static com.valrolia.story.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.valrolia.story.MainActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  private final MockWebServer server = new MockWebServer();

  @After
  public void closeServer() throws Exception {
    server.close();
  }

  private static Analytics analytics() {
    return Analytics.getInstance(RuntimeEnvironment.getApplication());
  }

  /** Archives oldest first, then the cache file that is still being written. */
  private static File[] cacheFiles() {
    File[] files = analytics().getCacheDir().listFiles();
    // Sorting by the boolean puts false before true, so the live cache file lands last and
    // archives follow by name, e.g. 0.log before 1.log.
    Arrays.sort(files, Comparator.comparing((File file) -> file.equals(analytics().getCacheFile())).thenComparing(File::getName));
    return files;
  }

  private static List<String> ids(String text) throws Exception {
    List<String> ids = new ArrayList<>();
    for (String line : text.split("\n")) {
      // Blank lines are skipped; every other line must be a JSON object with an id.
      if (!line.isEmpty()) ids.add(new JSONObject(line).getString("id"));
    }
    return ids;
  }

  /** Ids of the records in the archives and the cache file, once there are as many as expected. */
  private static List<String> awaitRecordIds(String... expected) throws Exception {
    List<String> ids = new ArrayList<>();
    // Polls up to 100 times at 50 ms, about five seconds, and returns the last reading even when
    // short, so the assertion reports what was missing.
    for (int i = 0; i < 100 && ids.size() < expected.length; i++) {
      Thread.sleep(50);
      ids.clear();
      for (File file : cacheFiles()) {
        ids.addAll(ids(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
      }
      // Drops the start_line and end_line markers so only event ids are compared.
      ids.removeAll(Arrays.asList("start_line", "end_line"));
    }
    return ids;
  }

  private static void touch(MainActivity activity) {
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  /** Rolls three events into one archive (the third passes cacheSize) and uploads it. */
  private RecordedRequest uploadThreeEvents() throws Throwable {
    // Makes AsyncTask work run synchronously on the submitting thread instead of a background
    // pool.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    call("BCAnalytics", "config", map("url", server.url("/events").toString(), "cacheSize", 5000));
    shadowOf(Looper.getMainLooper()).idle();
    // 2000 padding characters make each record about 2 KB: two records stay near 4 KB, under the
    // 5000 cacheSize, and the third pushes the cache past it and triggers the roll.
    String padding = new String(new char[2000]).replace('\0', 'x');
    for (String id : new String[] {"open", "read", "close"}) {
      call("BCAnalytics", "append", "{\"id\":\"" + id + "\",\"p\":\"" + padding + "\"}");
    }
    RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
    assertNotNull(request);
    return request;
  }

  @Test
  public void archiveIsUploadedGzippedAndDeleted() throws Throwable {
    server.enqueue(new MockResponse());
    RecordedRequest request = uploadThreeEvents();

    assertEquals("gzip", request.getHeader("Content-Encoding"));
    // Only the lengths of these two headers are checked, not their values.
    assertEquals(32, request.getHeader("x-request-id").length());
    assertEquals(32, request.getHeader("x-sign").length());
    String archive = request.getHeader("x-event-cache-id");
    byte[] body = request.getBody().readByteArray();
    String text = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(Arrays.asList("start_line", "open", "read", "close", "end_line"), ids(text));

    File file = new File(analytics().getCacheDir(), archive);
    // Deletion follows the response off the test thread, so the file is polled for about five
    // seconds.
    for (int i = 0; i < 100 && file.exists(); i++) {
      Thread.sleep(50);
    }
    assertFalse(file.exists());
  }

  @Test
  public void repliedUploadFreesConnectionForNextArchive() throws Throwable {
    server.enqueue(new MockResponse().setBody("ok"));
    server.enqueue(new MockResponse().setBody("ok"));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // An archive already on disk named 0.log must be uploaded before the one the three events
    // create.
    File earlier = new File(analytics().getCacheDir(), "0.log");
    shadowOf(Looper.getMainLooper()).idle();
    Files.write(earlier.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
    assertEquals("0.log", uploadThreeEvents().getHeader("x-event-cache-id"));
    // Sequence numbers count requests on one connection, so 1 shows the second upload reused the
    // connection the first upload freed.
    assertEquals(1, server.takeRequest(10, TimeUnit.SECONDS).getSequenceNumber());
  }

  @Test
  public void failedUploadKeepsArchive() throws Throwable {
    server.enqueue(new MockResponse().setResponseCode(500));
    RecordedRequest request = uploadThreeEvents();
    // A fixed half-second wait gives the uploader time to handle the 500 before the archive is
    // checked.
    Thread.sleep(500);
    assertTrue(new File(analytics().getCacheDir(), request.getHeader("x-event-cache-id")).exists());
  }

  @Test
  public void activityRecordsResumeTouchAndPause() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    touch(controller.get());
    controller.pause();
    // Pausing the activity turns auto-report off and resuming turns it back on.
    assertFalse(analytics().isAutoReport());
    controller.resume();
    assertTrue(analytics().isAutoReport());

    // setup already resumed the activity once, which is why the expected ids start with resume.
    assertEquals(Arrays.asList("resume", "touch_start", "pause", "resume"),
        awaitRecordIds("resume", "touch_start", "pause", "resume"));
  }

  @Test
  public void pausedAutoCaptureIsNotRecordedUntilStarted() throws Throwable {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // While touch_start is paused the first touch leaves no record; the marker fixes the order, so
    // the one touch_start must come after it.
    call("BCAnalytics", "pauseAutoCapture", array("touch_start"));
    touch(activity);
    call("BCAnalytics", "append", "{\"id\":\"marker\"}");
    call("BCAnalytics", "startAutoCapture", array("touch_start"));
    touch(activity);

    assertEquals(Arrays.asList("resume", "marker", "touch_start"), awaitRecordIds("resume", "marker", "touch_start"));
  }
}
