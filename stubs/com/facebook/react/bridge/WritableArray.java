// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a JavaScript array built on the native side.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushDouble(double value);

  void pushArray(ReadableArray array);
}
