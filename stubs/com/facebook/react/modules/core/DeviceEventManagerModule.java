// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// the JavaScript side's device event emitter.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
