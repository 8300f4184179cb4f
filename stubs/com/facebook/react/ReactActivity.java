// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// starts the host, hands a root view for the main component to setContentView and tells the
// context which activity is resumed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivity extends Activity {
  protected String getMainComponentName() {
    return null;
  }

  private ReactApplicationContext getReactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactContext();
    View rootView = new FrameLayout(this);
    rootView.setTag(getMainComponentName());
    setContentView(rootView);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactContext().onHostResume(this);
  }

  @Override
  protected void onPause() {
    getReactContext().onHostPause();
    super.onPause();
  }
}
