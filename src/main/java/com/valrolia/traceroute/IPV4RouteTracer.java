/*
 * Runs a hop-by-hop IPv4 route trace: it launches the system ping command with a rising TTL on a
 * background thread and reports each hop to a Listener as a React WritableMap. start() creates a
 * ThreadContext and a worker that calls ping(). ping() reads the command output and hands each
 * line to parseLine(), which fills the context and fires onStart, onNode or onStop. The worker
 * stops only on the context's terminate flag, which setTracing() raises.
 */
package com.valrolia.traceroute;

import android.util.Log;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IPV4RouteTracer {

  private static final String TAG = "IPV4RouteTracer";
  /**
   * Highest TTL tried; if the run at this TTL ends without a terminal reply, onStop is fired
   * instead of a further ping.
   */
  private static int MAX_TTL = 30;

  public interface Listener {

    void onStart(WritableMap info);

    void onStop(WritableMap info);

    void onNode(WritableMap info);

    void onError();

  }

  @Override
  protected void finalize() throws Throwable {
    stop();
    super.finalize();
  }

  private volatile Listener mListener;
  private volatile boolean mIsTracing;
  private volatile String mHost;
  private volatile ThreadContext mThreadContext;

  /**
   * State of one trace run, held by its worker thread. A new one is made on each start, so a
   * stopped run's raised flag is never reused.
   */
  private class ThreadContext {
    volatile boolean terminate = false;

    private volatile long mPingInterval;
    private volatile String mTargetIp;
    private volatile String mIpRoute;
    private volatile int mCurrentTTL = 1;
  }

  /**
   * Besides recording the flag, this always ends the current run, whether tracing is turned on or
   * off: its context is marked terminated and detached.
   */
  private synchronized void setTracing(boolean tracing) {
    mIsTracing = tracing;
    if (mThreadContext != null) {
      synchronized (mThreadContext) {
        mThreadContext.terminate = true;
        mThreadContext = null;
      }
    }
  }

  public synchronized boolean isTracing() {
    return mIsTracing;
  }

  public String getHost() {
    return mHost;
  }

  public void setHost(final String host) {
    mHost = host;
  }

  public void setListener(final Listener listener) {
    mListener = listener;
  }

  /**
   * A call while a run is active is ignored, so it neither restarts the trace nor changes the TTL.
   */
  public synchronized void start() {
    if (mIsTracing) return;
    setTracing(true);
    trace();
  }

  public synchronized void stop() {
    setTracing(false);
  }

  private void trace() {
    if (mThreadContext != null){
      mThreadContext.terminate = true;
    }
    final ThreadContext context = new ThreadContext();
    context.terminate = false;
    mThreadContext = context;
    // The worker keeps its own context reference, so clearing mThreadContext does not stop it;
    // only the terminate flag does.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        ping(context);
      }
    });
    thread.start();
  }

  private void onStart() {
    if (!isTracing()) return;

    WritableMap map = new WritableNativeMap();
    map.putString("host", mHost);
    if (mThreadContext != null && mThreadContext.mTargetIp != null){
      map.putString("ip", mThreadContext.mTargetIp);
    }
    mListener.onStart(map);
  }

  private void onStop() {
    if (!isTracing()) return;
    WritableMap map = new WritableNativeMap();
    map.putString("host", mHost);
    if (mThreadContext != null && mThreadContext.mIpRoute !=null){
      map.putString("ip", mThreadContext.mIpRoute);
    }
    if (mThreadContext != null){
      map.putInt("ttl", mThreadContext.mCurrentTTL);
    }
    // Route and TTL are copied into the map before this call, because setTracing clears
    // mThreadContext.
    setTracing(false);
    if (mListener == null) return;
    mListener.onStop(map);
  }

  private void onNode() {
    if (!isTracing()) return;
    WritableMap map = new WritableNativeMap();
    map.putString("host", mHost);
    if (mThreadContext != null){
      map.putString("ip", mThreadContext.mIpRoute);
      map.putInt("ttl", mThreadContext.mCurrentTTL);
      map.putDouble("interval", mThreadContext.mPingInterval);
    }
    mListener.onNode(map);
  }

  private void onError() {
    if (!isTracing()) return;
  }

  /**
   * Runs one ping at context.mCurrentTTL, then calls itself with TTL+1 until terminate is set or
   * MAX_TTL is reached, adding one stack frame per hop on the worker thread.
   */
  public void ping(ThreadContext context) {
    Log.d(TAG, context + "");
    String execName = String.format("ping -c 3 -t %s %s", context.mCurrentTTL, mHost);
    Log.d(TAG, execName);
    Process process = null;
    if (context.terminate) return;
    try {
      process = Runtime.getRuntime().exec(execName);
      InputStream inputStream = process.getInputStream();
      final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      // Each reply's interval is measured from here, so it includes process start-up and up to the
      // 10 ms poll delay; started at 1000 ms and read at 1045 ms gives 45.
      long pingAt = System.currentTimeMillis();
      int time = 1000;
      // Polls at most 1000 times with 10 ms sleeps, so about 10 s per TTL unless terminate cuts it
      // short.
      while (time-- > 0) {
        // Returning here still destroys the process in finally but skips the next-TTL step, which
        // is how a finished trace stops.
        if (context.terminate) return;
        // Reads only while a line is waiting, in the reader's buffer or the stream, so the loop
        // keeps reaching the terminate check. A line after the one that ended the trace is left.
        while (!context.terminate && reader.ready()) {
          String line = reader.readLine();
          parseLine(context, line, pingAt);
        }
        Thread.sleep(10);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (process != null)
        process.destroy();
    }
    // next ttl ping
    if (context.mCurrentTTL >= MAX_TTL){
      onStop();
      return;
    }
    // Reached after the polling loop runs out or an exception is caught, so a TTL with no terminal
    // reply moves on to the next hop.
    context.mCurrentTTL ++;
    ping(context);
  }

  private void parseLine(ThreadContext context, String line, long pingAt) {
    line = line.trim().toLowerCase();
    if (line.startsWith("ping")) {// head
      Log.d(TAG, "on header: " + line);
      String[] strings = line.split("\\(|\\)");
      final String ip = filterIPV4(strings);
      if (ip == null) return;
      // Every TTL run prints the same header, so onStart fires only for the first one and later
      // ones only refresh mTargetIp.
      boolean newPing = context.mTargetIp == null;
      context.mTargetIp = ip;
      if (newPing) {
        onStart();
      }
    } else if (line.startsWith("from") || line.contains(" bytes from ")) {// node, or echo reply
      Log.d(TAG, "on message: " + line);
      // "from name (ip)" is split at the brackets too, so the ip stands alone.
      String[] strings = line.split("[\\s:()]+");
      final String ip = filterIPV4(strings);
      if (ip == null) return;
      long timestamp = System.currentTimeMillis();
      context.mIpRoute = ip ;
      context.mPingInterval = timestamp - pingAt;
      if (line.endsWith("exceeded")) {
        onNode();
      } else if (ip.equals(context.mTargetIp)){// reply from the target itself: the last hop
        onNode();
        onStop();
        context.terminate = true;
      }else {// any other reply ends the trace
        onStop();
        context.terminate = true;
      }
    }
  }

  /**
   * Returns the first piece shaped as four dot-separated digit runs, or null; the shape check does
   * not limit each part to 255.
   */
  private String filterIPV4(String[] strings) {
    for (int index = 0; index < strings.length ; index ++){
      String s = strings[index].trim();
      if (s.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) return s;
    }
    return null;
  }

  /**
   * Returns the integer after "field=" in the first matching piece, or 0 if none matches; "ttl=64"
   * with field "ttl" gives 64. The field text is used inside a regex.
   */
  private int filterField(String[] strings, String field) {
    for (int index = 0; index < strings.length ; index ++){
      String s = strings[index].trim();
      if (s.matches(field + "=\\d+")) {
        String[] t = s.split("=");
        if (t.length > 1) return Integer.parseInt(t[1]);
      }
    }
    return 0;
  }
}
