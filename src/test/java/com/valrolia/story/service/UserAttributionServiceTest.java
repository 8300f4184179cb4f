/*
 * Tests UserAttributionService, which binds to Google Play's install-referrer service, posts the
 * referrer with device facts and a SHA-256 signature to an attribution endpoint, and records
 * progress as uploadStatus in the UserAttribution preferences. Each test points the service at a
 * MockWebServer. Cases cover one successful upload that is not repeated, retry of a failed upload,
 * the case with no store installed, and Installation asking again after a failed connection.
 */
package com.valrolia.story.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.app.utils.Installation;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// A plain Application: MainApplication's own start-up upload would otherwise run beside the test's.
@Config(application = Application.class)
public class UserAttributionServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MockWebServer server = new MockWebServer();
  private final UserAttributionService service =
      new UserAttributionService(context, server.url("/api/v1/attribution").toString());

  @After
  public void closeServer() throws Exception {
    server.close();
  }

  private String status() {
    // Reads the status the service stores, with "none" when nothing has been written yet.
    return context.getSharedPreferences("UserAttribution", Context.MODE_PRIVATE).getString("uploadStatus", "none");
  }

  private JSONObject uploaded() throws Exception {
    RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
    assertEquals("POST", request.getMethod());
    return new JSONObject(request.getBody().readUtf8());
  }

  /** Runs the service as the start-up task does, with a stand-in Play Store that answers the referrer. */
  private void handleWithPlayStore() {
    // These keys and values feed both the uploaded referrer object and the signature checked
    // below.
    Bundle referrer = new Bundle();
    referrer.putString("install_referrer", "utm_source=ads");
    referrer.putLong("referrer_click_timestamp_seconds", 100);
    referrer.putLong("install_begin_timestamp_seconds", 200);
    referrer.putLong("referrer_click_timestamp_server_seconds", 300);
    referrer.putLong("install_begin_timestamp_server_seconds", 400);
    referrer.putBoolean("google_play_instant", false);
    referrer.putString("install_version", "1.2.296");
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    store.versionCode = 80837300;
    ServiceInfo referrerService = new ServiceInfo();
    referrerService.packageName = store.packageName;
    referrerService.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    store.services = new ServiceInfo[] {referrerService};
    // Registering a store package that declares the referrer service, and binding that component
    // to a local Stub, lets the bind succeed under Robolectric.
    shadowOf(context.getPackageManager()).installPackage(store);
    shadowOf((Application) context).setComponentNameAndServiceForBindService(
        new ComponentName(store.packageName, referrerService.name), new IGetInstallReferrerService.Stub() {
          @Override
          public Bundle c(Bundle request) {
            return referrer;
          }
        });

    service.handle();
    // Runs the bind callbacks Robolectric queues on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void referrerIsFetchedUploadedSignedAndOnlyOnce() throws Exception {
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    server.enqueue(new MockResponse());
    handleWithPlayStore();

    JSONObject record = uploaded();
    // The signed text joins key=value pairs in alphabetical key order with no separators, then
    // appends the application id.
    String signed = "google_play_instant=false" + "install_begin_timestamp_seconds=200"
        + "install_begin_timestamp_server_seconds=400" + "install_referrer=utm_source=ads"
        + "install_version=1.2.296" + "referrer_click_timestamp_seconds=100"
        + "referrer_click_timestamp_server_seconds=300" + "com.valrolia.story.boxnovel";
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
    // BigInteger with signum 1 reads the digest as unsigned, and %064x pads to 64 hex digits so a
    // leading zero byte is kept.
    assertEquals(String.format("%064x", new BigInteger(1, digest)), record.getString("signature"));
    assertEquals("utm_source=ads", record.getJSONObject("referrer").getString("install_referrer"));
    assertEquals("a1b2c3", record.getString("android_id"));
    assertEquals("android", record.getString("os"));
    assertEquals("phone", record.getString("model"));
    assertEquals("1.2.296", record.getString("version"));
    assertEquals(2296, record.getInt("build"));
    assertEquals("com.valrolia.story.boxnovel", record.getString("applicationId"));
    assertTrue(record.has("osVersion"));

    // The status is written after the response, off the test thread, so it is polled for about
    // five seconds.
    for (int i = 0; i < 100 && !"uploaded".equals(status()); i++) {
      Thread.sleep(50);
    }
    assertEquals("uploaded", status());
    // A second handle after "uploaded" must not post again, so the request count stays 1.
    service.handle();
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void failedUploadIsRetriedFromCache() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(500));
    server.enqueue(new MockResponse().setResponseCode(500));
    handleWithPlayStore();
    String signature = uploaded().getString("signature");

    service.handle();
    // The retry sends the same signed record, and after two 500 replies the status is noneUpload.
    assertEquals(signature, uploaded().getString("signature"));
    assertEquals("noneUpload", status());
  }

  @Test
  public void referrerUnsupportedWithoutPlayStoreLeavesStatusNone() throws Exception {
    // With no store package installed, handle makes no request and writes no status.
    service.handle();
    Thread.sleep(500);
    assertEquals("none", status());
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void askingAgainAfterFailedSetupConnectsAgain() {
    // Each call with no reachable service must report an error; the second one is not dropped
    // after the first failure.
    Installation installation = new Installation();
    List<Exception> errors = new ArrayList<>();
    installation.getReferrerDetails(context, (error, details) -> errors.add(error));
    installation.getReferrerDetails(context, (error, details) -> errors.add(error));
    assertEquals(2, errors.size());
  }
}
