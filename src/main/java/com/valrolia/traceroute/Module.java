/*
 * Exposes the tracer to React Native JavaScript as the native module "IPV4RouteTracer" and
 * forwards the tracer's callbacks as device events. start and stop resolve their promise with true
 * once the tracer call returns, and events are emitted from the tracer's worker thread.
 */
package com.valrolia.traceroute;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Module extends ReactContextBaseJavaModule implements IPV4RouteTracer.Listener {

  static String TAG = "IPV4RouteTracer";

  private static final String EVENT_PREFIX = "TRACE_";
  static final String EVT_STARTED = "STARTED";
  static final String EVT_STOPED = "STOPED";
  static final String EVT_NODE = "NODE";
  static final String EVT_ERROR = "ERROR";

  public Module(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    // Nulling tracer afterwards makes emit return early for any callback still arriving from the
    // worker.
    if (tracer != null){
      tracer.setListener(null);
      tracer.stop();
    }
    tracer = null;
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void onStart(WritableMap info) {
    emit(Module.EVT_STARTED, info);
  }

  @Override
  public void onStop(WritableMap info) {
    emit(Module.EVT_STOPED, info);
  }

  @Override
  public void onNode(WritableMap info) {
    emit(Module.EVT_NODE, info);
  }

  @Override
  public void onError() {

  }

  private IPV4RouteTracer tracer = new IPV4RouteTracer();

  @ReactMethod
  public void start(String host, Promise promise){
    try {
      tracer.setHost(host);
      tracer.setListener(this);
      // Resolves true even when a trace is already running, because tracer.start then returns
      // without starting a new run.
      tracer.start();
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void stop(Promise promise){
    try {
      tracer.stop();
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  private void emit(String event, WritableMap map) {
    try {
      if (tracer == null) return;
      // EVT_NODE, for example, becomes "IPV4RouteTracer.TRACE_NODE".
      String evtName = String.format("%s.%s%s", getName(), EVENT_PREFIX, event);
      getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(evtName, map);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
