package com.valrolia.story.modules;

import static com.valrolia.story.Host.array;
import static com.valrolia.story.Host.call;
import static com.valrolia.story.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrolia.story.helpers.Secure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdditionalApiTest {
  private static final String API = "BNAdditionalApi";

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
        "SELECT id, title FROM book WHERE title = ?", array("Dune"));

    assertEquals(Arrays.asList(array(), array(), array(array("id", "title"), array(1.0, "Dune"))), result);
    assertTrue(new File((String) call(API, "homedir"), Secure.md5("books")).isFile());
  }

  @Test
  public void queryDatabaseRejectsAndRollsBack() throws Throwable {
    query("books", "CREATE TABLE book (title TEXT)", array());
    assertThrows(Exception.class, () -> query("books",
        "INSERT INTO book VALUES (?)", array("Dune"),
        "INSERT INTO missing VALUES (?)", array("Emma")));
    assertEquals(Arrays.asList(array()), query("books", "SELECT title FROM book", array()));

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
    assertEquals(true, call(API, "setFaceBookAppId", "1234"));
    assertEquals("1234", call(API, "setFaceBookAppId", ""));
  }

  @Test
  public void screenChangesAndEventsReachUmengAgent() throws Throwable {
    assertEquals(true, call(API, "logScreenChange", "a", "b"));
    assertEquals(true, call(API, "logEvent", "read", map("chapter", "3")));

    String log = ShadowLog.getLogsForTag("MobclickAgent").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    assertTrue(log, log.matches("(?s)page end a \\d+ ms\npage start b\nevent read \\{chapter=3}"));
  }
}
