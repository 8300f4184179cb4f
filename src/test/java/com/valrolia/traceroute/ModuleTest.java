package com.valrolia.traceroute;

import static com.valrolia.story.Host.call;
import static com.valrolia.story.Host.context;
import static com.valrolia.story.Host.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
  @Test
  public void traceStartsOnLoopbackAndStopsPromptly() throws Throwable {
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    context().addDeviceEventListener((eventName, data) -> events.add(new Object[] {eventName, data}));
    Object[] started = {"IPV4RouteTracer.TRACE_STARTED", map("host", "127.0.0.1", "ip", "127.0.0.1")};

    for (int run = 0; run < 2; run++) {
      assertEquals(true, call("IPV4RouteTracer", "start", "127.0.0.1"));
      assertArrayEquals(started, events.poll(10, TimeUnit.SECONDS));
      long stopAt = System.nanoTime();
      assertEquals(true, call("IPV4RouteTracer", "stop"));
      assertTrue(System.nanoTime() - stopAt < TimeUnit.SECONDS.toNanos(2));
    }
  }
}
