/*
 * Registers this app's four native modules with React Native, each built from the same application
 * context, and supplies no view managers.
 */
package com.valrolia.story.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BNPackage implements ReactPackage{
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

    // The modules are constructed when this list is built, so BNNotificationApi creates its
    // notification manager at that point.
    return Arrays.<NativeModule>asList(
      new DeviceInfo(reactContext),
      new AdditionalApi(reactContext),
      new BNNotificationApi(reactContext),
      new Analytics(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    return Collections.emptyList();
  }

}
