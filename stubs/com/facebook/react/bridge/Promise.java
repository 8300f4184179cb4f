// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// the JavaScript promise that a module method settles.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);
}
