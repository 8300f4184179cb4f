// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a module that JavaScript finds by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
