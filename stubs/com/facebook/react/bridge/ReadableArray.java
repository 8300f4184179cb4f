// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a JavaScript array; typed getters throw on a wrong type.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableMap getMap(int index);

  ArrayList<Object> toArrayList();
}
