/*
 * Application entry point that also acts as the React Native host, exposing two native-module
 * packages to the JavaScript side and starting the SDKs when the process launches. The host is
 * built once per application, and getReactNativeHost always returns that same instance.
 */
package com.valrolia.story;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.umeng.commonsdk.UMConfigure;
import com.valrolia.story.modules.BNPackage;
import com.valrolia.story.modules.DeviceInfo;
import com.valrolia.story.service.BaseService;
import com.valrolia.story.service.UserAttributionService;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
        new BNPackage(),
        new com.valrolia.traceroute.Package()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    BaseService.setApplication(this);
    FacebookSdk.sdkInitialize(getApplicationContext());
    // Umeng gets the app key from resources and the channel that DeviceInfo reads, with no push
    // secret as the last argument.
    UMConfigure.init(this, getString(R.string.umeng_app_key), DeviceInfo.getAppChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null);
    UserAttributionService.init(this);
  }
}
