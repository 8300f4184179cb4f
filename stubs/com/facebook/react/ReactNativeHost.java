// Stand-in for React Native, which cannot run here (its bridge and JS engine are native libraries):
// builds one ReactApplicationContext over the Application and creates every module of the packages.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactContext() {
    if (mReactContext == null) {
      mReactContext = new ReactApplicationContext(mApplication);
      for (ReactPackage reactPackage : getPackages()) {
        mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
      }
    }
    return mReactContext;
  }
}
