// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// a native view type; none is used here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
