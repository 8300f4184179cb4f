// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a plain Java map, readable too so that callers can pass one in.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
  private <T> T value(String name, Class<T> type) {
    if (!containsKey(name)) {
      throw new NoSuchElementException(name);
    }
    return type.cast(get(name));
  }

  @Override
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override
  public String getString(String name) {
    return value(name, String.class);
  }

  @Override
  public boolean getBoolean(String name) {
    return value(name, Boolean.class);
  }

  @Override
  public int getInt(String name) {
    return value(name, Number.class).intValue();
  }

  @Override
  public ReadableArray getArray(String name) {
    return value(name, ReadableArray.class);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(this);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }
}
