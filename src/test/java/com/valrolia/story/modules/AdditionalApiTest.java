/*
 * Tests the BNAdditionalApi module through Host: batched SQL on a database file named by the MD5
 * of its name in the module's home directory, rollback and rejection rules, the home directory
 * itself, the Facebook app id call, and forwarding of screen changes and events to the Umeng
 * agent, which a Robolectric shadow records.
 */
package com.valrolia.story.modules;

import static com.valrolia.story.Host.array;
import static com.valrolia.story.Host.call;
import static com.valrolia.story.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.valrolia.story.MainActivity;
import com.valrolia.story.helpers.Secure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdditionalApiTest {
  private static final String API = "BNAdditionalApi";

  /**
   * Takes alternating SQL text and parameter arrays and sends them as one transactional batch on a
   * database created if absent.
   */
  private static Object query(String name, Object... sqlsAndParams) throws Throwable {
    List<Object> sqls = new ArrayList<>();
    for (int i = 0; i < sqlsAndParams.length; i += 2) {
      sqls.add(map("sql", sqlsAndParams[i], "params", sqlsAndParams[i + 1]));
    }
    return call(API, "queryDatabase", map("name", name, "transaction", true, "autoCreate", true), array(sqls.toArray()));
  }

  @Test
  public void queryDatabaseRunsBatchInFileNamedByMd5InHomeDir() throws Throwable {
    Object result = query("books",
        "CREATE TABLE book (id INTEGER, title TEXT)", array(),
        "INSERT INTO book VALUES (?, ?)", array("1", "Dune"),
        "INSERT INTO book VALUES (?, ?)", array("2", null),
        "SELECT id, title FROM book WHERE title = ?", array("Dune"),
        "SELECT id FROM book WHERE title IS NULL", array());

    // Each statement yields one array: empty when it returns no rows, otherwise a header of column
    // names followed by data rows, with integers coming back as doubles, e.g. id 1 as 1.0.
    assertEquals(Arrays.asList(array(), array(), array(), array(array("id", "title"), array(1.0, "Dune")),
        array(array("id"), array(2.0))), result);
    assertTrue(new File((String) call(API, "homedir"), Secure.md5("books")).isFile());
    // Fails if any CloseGuard leak report mentions a Cursor, meaning a query result was left open.
    for (Throwable open : ShadowCloseGuard.getErrors()) {
      assertFalse(open.getMessage(), open.getMessage().contains("Cursor"));
    }
  }

  @Test
  public void queryDatabaseRejectsAndRollsBack() throws Throwable {
    query("books", "CREATE TABLE book (title TEXT)", array());
    // The second insert names a missing table, so the batch rejects and the first insert must be
    // rolled back.
    assertThrows(Exception.class, () -> query("books",
        "INSERT INTO book VALUES (?)", array("Dune"),
        "INSERT INTO missing VALUES (?)", array("Emma")));
    // A single empty array shows the SELECT found no rows and so produced no header either.
    assertEquals(Arrays.asList(array()), query("books", "SELECT title FROM book", array()));

    // Opening a database that does not exist with autoCreate false must reject, and so must
    // options with no transaction flag.
    assertThrows(Exception.class, () -> call(API, "queryDatabase",
        map("name", "new", "transaction", false, "autoCreate", false), array()));
    assertThrows(Exception.class, () -> call(API, "queryDatabase", map("name", "books", "autoCreate", true), array()));
  }

  @Test
  public void homedirIsAnExistingDirectory() throws Throwable {
    assertTrue(new File((String) call(API, "homedir")).isDirectory());
  }

  @Test
  public void setFaceBookAppIdSetsThenReturnsId() throws Throwable {
    // A non-empty id is set and resolves true; an empty one resolves the id set before.
    assertEquals(true, call(API, "setFaceBookAppId", "1234"));
    assertEquals("1234", call(API, "setFaceBookAppId", ""));
  }

  /** Records what reaches the Umeng agent. */
  @Implements(MobclickAgent.class)
  public static class ShadowMobclickAgent {
    /**
     * Static because the shadow methods are static; it is cleared after activity setup so only the
     * API calls are compared.
     */
    static final List<List<Object>> calls = new ArrayList<>();

    @Implementation
    protected static void onPageEnd(String page) {
      calls.add(Arrays.asList("end", page));
    }

    @Implementation
    protected static void onPageStart(String page) {
      calls.add(Arrays.asList("start", page));
    }

    @Implementation
    protected static void onEventObject(Context context, String eventId, Map<String, Object> attributes) {
      calls.add(Arrays.asList(context, eventId, attributes));
    }
  }

  @Test
  @Config(shadows = ShadowMobclickAgent.class)
  public void screenChangesAndEventsReachUmengAgent() throws Throwable {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowMobclickAgent.calls.clear();
    // A screen change ends the page named first and starts the one named second.
    assertEquals(true, call(API, "logScreenChange", "a", "b"));
    assertEquals(true, call(API, "logEvent", "read", map("chapter", "3")));

    // The event carries the activity as its context, not the application.
    assertEquals(Arrays.asList(Arrays.asList("end", "a"), Arrays.asList("start", "b"),
        Arrays.asList(activity, "read", Collections.singletonMap("chapter", "3"))), ShadowMobclickAgent.calls);
  }
}
