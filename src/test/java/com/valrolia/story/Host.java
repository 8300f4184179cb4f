/*
 * Test helper that reaches the React context of the running application's React Native host, finds
 * native modules by their registered names and invokes their @ReactMethod methods by reflection. A
 * promise is appended when the method takes one more parameter than supplied, and each call blocks
 * until it settles. map and array build the bridge's writable collections from plain values for
 * use as arguments.
 */
package com.valrolia.story;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Plays the JavaScript side: finds modules in the app's host and calls their methods by name. */
public final class Host {
  public static ReactApplicationContext context() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
  }

  public static NativeModule module(String name) {
    return context().getNativeModule(name);
  }

  /** Calls a @ReactMethod; returns what its promise resolves, throws what it rejects. */
  public static Object call(String module, String method, Object... args) throws Throwable {
    NativeModule target = module(module);
    // Overloads are not told apart: the first declared method with this name and the annotation is
    // used, and getDeclaredMethods has no fixed order.
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
      m.setAccessible(true);
      CompletableFuture<Object> result = new CompletableFuture<>();
      Object[] all = args;
      // With more parameters than arguments the last one is taken to be a Promise; two arguments
      // and three parameters give a copy of length 3 with the promise at index 2.
      if (m.getParameterCount() > args.length) {
        all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = new Promise() {
          @Override
          public void resolve(Object value) {
            result.complete(value);
          }

          @Override
          public void reject(Throwable throwable) {
            result.completeExceptionally(throwable);
          }
        };
      } else {
        // Methods without a promise count as resolved with null once invoke returns.
        result.complete(null);
      }
      try {
        m.invoke(target, all);
        return result.get(10, TimeUnit.SECONDS);
      } catch (InvocationTargetException | ExecutionException e) {
        // Unwraps the reflection or future wrapper so callers see the module's own exception; a
        // 10-second timeout surfaces as TimeoutException.
        throw e.getCause();
      }
    }
    throw new NoSuchMethodException(module + "." + method);
  }

  public static WritableNativeMap map(Object... keysAndValues) {
    WritableNativeMap map = new WritableNativeMap();
    // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
    // the last key's value is read.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  public static WritableNativeArray array(Object... items) {
    WritableNativeArray array = new WritableNativeArray();
    array.addAll(Arrays.asList(items));
    return array;
  }
}
