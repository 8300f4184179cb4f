// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// the application that owns the React Native host.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
