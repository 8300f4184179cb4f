// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a JavaScript object built on the native side.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);
}
