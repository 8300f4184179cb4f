// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a JavaScript object; typed getters throw on a missing key or a wrong type.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  ReadableArray getArray(String name);

  HashMap<String, Object> toHashMap();
}
