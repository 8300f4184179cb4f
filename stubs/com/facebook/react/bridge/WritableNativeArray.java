// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a plain Java list, readable too so that callers can pass one in.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
  @Override
  public String getString(int index) {
    return (String) get(index);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) get(index);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(this);
  }

  @Override
  public void pushString(String value) {
    add(value);
  }

  @Override
  public void pushDouble(double value) {
    add(value);
  }

  @Override
  public void pushArray(ReadableArray array) {
    add(array);
  }
}
