/*
 * Tests the IPV4RouteTracer module on real networking, reading device events from a queue.
 * TRACE_STARTED carries host and resolved ip, TRACE_NODE one hop with ttl and interval, and
 * TRACE_STOPED ends a trace at the target or at a hop answering from another address. The second
 * test builds a router namespace with ip commands and needs root.
 */
package com.valrolia.traceroute;

import static com.valrolia.story.Host.call;
import static com.valrolia.story.Host.context;
import static com.valrolia.story.Host.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
  private static BlockingQueue<Object[]> events() {
    // Each call adds another listener, so call it once per test before starting a trace.
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    context().addDeviceEventListener((eventName, data) -> events.add(new Object[] {eventName, data}));
    return events;
  }

  @Test
  public void traceOnLoopbackEndsWithTheTargetsReply() throws Throwable {
    BlockingQueue<Object[]> events = events();
    assertEquals(true, call("IPV4RouteTracer", "start", "127.0.0.1"));
    assertArrayEquals(new Object[] {"IPV4RouteTracer.TRACE_STARTED", map("host", "127.0.0.1", "ip", "127.0.0.1")},
        events.poll(10, TimeUnit.SECONDS));
    Object[] node = events.poll(10, TimeUnit.SECONDS);
    assertEquals("IPV4RouteTracer.TRACE_NODE", node[0]);
    // interval varies, so it is checked as under 500 and removed before the map comparison.
    assertTrue((Double) ((Map<?, ?>) node[1]).remove("interval") < 500);
    // On loopback the target answers at ttl 1, so a single node precedes the stop.
    assertEquals(map("host", "127.0.0.1", "ip", "127.0.0.1", "ttl", 1), node[1]);
    assertArrayEquals(new Object[] {"IPV4RouteTracer.TRACE_STOPED", map("host", "127.0.0.1", "ip", "127.0.0.1", "ttl", 1)},
        events.poll(10, TimeUnit.SECONDS));
  }

  private static void sh(String script) throws Exception {
    // inheritIO sends command output to the test log; a non-zero exit fails with the script as the
    // message.
    assertEquals(script, 0, new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor());
  }

  /**
   * Hop 1 is a router (a network namespace, made as root) with no route to 198.19.0.0/24: it answers
   * unreachable. For 198.20.0.0/24 it answers that the time to live is exceeded, so that trace runs on.
   */
  @Test
  public void replyFromAnotherAddressStopsTraceWithThatHopAndStopEndsARunningOne() throws Throwable {
    // Any namespace left by an earlier run is deleted first, so a crashed run does not block this
    // one.
    sh("ip netns del trace-router 2>/dev/null; ip netns add trace-router"
        + " && ip link add trace0 type veth peer name trace1 && ip link set trace1 netns trace-router"
        + " && ip addr add 198.18.0.1/30 dev trace0 && ip link set trace0 up"
        + " && ip -n trace-router addr add 198.18.0.2/30 dev trace1 && ip -n trace-router link set trace1 up"
        + " && ip netns exec trace-router sysctl -qw net.ipv4.ip_forward=1"
        + " && ip -n trace-router route add 198.20.0.0/24 dev trace1"
        + " && ip route add 198.19.0.0/24 via 198.18.0.2 && ip route add 198.20.0.0/24 via 198.18.0.2");
    try {
      BlockingQueue<Object[]> events = events();

      assertEquals(true, call("IPV4RouteTracer", "start", "198.19.0.5"));
      assertArrayEquals(new Object[] {"IPV4RouteTracer.TRACE_STARTED", map("host", "198.19.0.5", "ip", "198.19.0.5")},
          events.poll(10, TimeUnit.SECONDS));
      // The router answers the first target from its own interface at ttl 1, which ends the trace
      // with that hop's ip.
      assertArrayEquals(new Object[] {"IPV4RouteTracer.TRACE_STOPED", map("host", "198.19.0.5", "ip", "198.18.0.2", "ttl", 1)},
          events.poll(10, TimeUnit.SECONDS));

      Object[] started = {"IPV4RouteTracer.TRACE_STARTED", map("host", "198.20.0.5", "ip", "198.20.0.5")};
      // Run twice to show a trace can start again after stop.
      for (int run = 0; run < 2; run++) {
        assertEquals(true, call("IPV4RouteTracer", "start", "198.20.0.5"));
        Object[] event;
        do { // skips the hop 1 nodes of the run before
          event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && event[0].equals("IPV4RouteTracer.TRACE_NODE"));
        assertArrayEquals(started, event);
        long stopAt = System.nanoTime();
        assertEquals(true, call("IPV4RouteTracer", "stop"));
        // stop must return within two seconds even while the trace is still waiting on hops.
        assertTrue(System.nanoTime() - stopAt < TimeUnit.SECONDS.toNanos(2));
        Thread.sleep(500);
        // No process whose command line names the target may remain, so stop must end any child
        // process the trace started.
        assertFalse(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("198.20.0.5")));
      }
    } finally {
      // Deleting the namespace also removes the veth pair and the routes through it.
      sh("ip netns del trace-router");
    }
  }
}
