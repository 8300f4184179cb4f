/*
 * Checks the constants BNDeviceInfo exposes to JavaScript: a udid that stays the same across calls
 * and instances, the channel, application id, model string and version, and the GooglePlay_E
 * channel when the APK cannot be read.
 */
package com.valrolia.story.modules;

import static com.valrolia.story.Host.context;
import static com.valrolia.story.Host.module;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
  @Test
  public void constantsDescribeDeviceAndInstall() {
    Map<String, Object> constants = ((DeviceInfo) module("BNDeviceInfo")).getConstants();

    assertEquals(constants.get("udid"), ((DeviceInfo) module("BNDeviceInfo")).getConstants().get("udid"));
    // A fresh module instance reports the same udid, so it is not generated per object.
    assertEquals(constants.get("udid"), new DeviceInfo(context()).getConstants().get("udid"));
    assertEquals("GooglePlay", constants.get("appChannel"));
    assertEquals("com.valrolia.story.boxnovel", constants.get("applicationId"));
    assertEquals(Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL, constants.get("deviceModel"));
    assertEquals("1.2.296", constants.get("appVersionName"));
    assertEquals(2296, constants.get("appVersionCode"));
  }

  @Test
  public void unreadableApkGivesChannelGooglePlayE() {
    // Pointing sourceDir at a missing file makes reading the channel from the APK fail.
    context().getApplicationInfo().sourceDir = "/nonexistent/base.apk";
    assertEquals("GooglePlay_E", ((DeviceInfo) module("BNDeviceInfo")).getConstants().get("appChannel"));
  }
}
