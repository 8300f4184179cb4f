// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// the context that modules share: finds modules by name, sends device events to whoever listens
// and knows the resumed activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new HashMap<>();
  private final List<RCTDeviceEventEmitter> mDeviceEventListeners = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter mDeviceEventEmitter = (eventName, data) -> {
    for (RCTDeviceEventEmitter listener : mDeviceEventListeners) {
      listener.emit(eventName, data);
    }
  };
  private volatile Activity mCurrentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
  }

  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mDeviceEventEmitter);
  }

  public void addDeviceEventListener(RCTDeviceEventEmitter listener) {
    mDeviceEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostPause() {
    mCurrentActivity = null;
  }
}
