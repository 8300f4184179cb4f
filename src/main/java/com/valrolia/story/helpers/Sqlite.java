/*
 * Exposes Android SQLite databases to a React Native bridge through opaque string refs, returning
 * results as WritableArrays. open makes a Sqlite3 for a path and registers it under a ref,
 * execute(ref, ...) runs one statement, and close(ref) closes it and drops the ref. The batch
 * execute(QueryConfig, queries) takes an idle ref from a per-path pool or opens one, optionally
 * wraps the statements in BEGIN/COMMIT with ROLLBACK on failure, and always returns the ref to the
 * pool.
 */
package com.valrolia.story.helpers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class Sqlite {
  /**
   * Ref → open database; entries leave only through close(ref) or finalize.
   */
  private Map<String, Sqlite3> mReferencedObject;
  /**
   * Secure.md5 of the path → idle refs, so repeated batches on one path reuse an open handle
   * instead of opening a new one each time.
   */
  private Map<String, ArrayList<String>> mPool;

  public static class Query {
    public String sql;
    /**
     * Values bound in order to the statement's ? placeholders.
     */
    public ArrayList<String> params;
  }

  public interface QueryConfig {
    boolean autocreate();
    boolean transaction();
    String dbpath();
  }

  public class Sqlite3 {
    private SQLiteDatabase mDatabase;
    private String mPath;

    public Sqlite3(String path) {
      mPath = path;
      // openOrCreateDatabase creates the file if it is missing; open() enforces autocreate before
      // reaching here.
      mDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public ReadableArray executeSQL(String sql, ArrayList<String> params) throws JSONException {
      WritableArray result = new WritableNativeArray();
      int type = DatabaseUtils.getSqlStatementType(sql);

      // A null parameter stays null, so execSQL binds SQL NULL. rawQuery takes strings only and
      // rejects a null one.
      if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
        Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
        // Zero rows also give an empty array with no column header, the same as a non-query
        // statement.
        if (cursor.getCount() > 0) {
          WritableArray columns = new WritableNativeArray();
          int nColumns = cursor.getColumnCount();
          for (int i = 0; i < nColumns; i++) {
            columns.pushString(cursor.getColumnName(i));
          }
          result.pushArray(columns);

          // The cursor starts before the first row, so each pass moves first; getCount() > 0
          // guarantees the first move succeeds. With 2 rows: move to row 0, not last; move to row
          // 1, last; stop.
          do {
            cursor.moveToNext();
            WritableArray row = new WritableNativeArray();
            for (int i = 0; i < nColumns; i++) {
              switch (cursor.getType(i)) {
                default:
                  row.pushString(cursor.getString(i));
                  break;
                case Cursor.FIELD_TYPE_INTEGER:
                  // Integers become doubles for JavaScript, so values above 2^53 lose precision:
                  // 9007199254740993 arrives as 9007199254740992.
                  row.pushDouble(cursor.getLong(i));
                  break;
                case Cursor.FIELD_TYPE_FLOAT:
                  row.pushDouble(cursor.getDouble(i));
                  break;
              }
            }
            result.pushArray(row);
          } while (!cursor.isLast());
        }
        cursor.close();

      } else {
        mDatabase.execSQL(sql, params.toArray(new String[]{}));
      }
      return result;
    }

    public void close() {
      mDatabase.close();
    }
  }

  public Sqlite() {
    mReferencedObject = new HashMap<>();
    mPool = new HashMap<String, ArrayList<String>>();
  }

  private String addRef(Sqlite3 db) {
    try {
      // The ref is Secure.md5 of the class name, hashCode and current ms; if that throws, null is
      // returned and the database is not registered.
      String ref = Secure.md5(db.getClass().getName() + db.hashCode() + (new Date()).getTime());
      mReferencedObject.put(ref, db);
      return ref;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return null;
  }

  private Sqlite3 getRef(String ref) {
    return mReferencedObject.get(ref);
  }

  private void removeRef(String ref) {
    mReferencedObject.remove(ref);
  }

  @Override
  protected void finalize() throws Throwable {
    // Iterates over a copy of the keys so that removing entries does not disturb the iteration.
    for (String ref : new ArrayList<>(mReferencedObject.keySet())) {
      Sqlite3 db = mReferencedObject.get(ref);
      db.close();
      mReferencedObject.remove(ref);
    }
    super.finalize();
  }

  public String open(String file_path, boolean autocreate) throws Exception {
    File file = new File(file_path);
    // A missing file with autocreate false throws before anything is created; otherwise the parent
    // directories are made first.
    if (!file.exists() && !autocreate) {
      throw new FileNotFoundException("data base not found");
    }

    // autocreate folder
    File folder = file.getParentFile();
    folder.mkdirs();

    Sqlite3 db = new Sqlite3(file.getAbsolutePath());
    return this.addRef(db);
  }

  public ReadableArray execute(String ref, String sql, ArrayList<String> params) throws Exception {
    // An unknown or already closed ref gives null here, and the call then throws
    // NullPointerException.
    Sqlite3 db = this.getRef(ref);
    return db.executeSQL(sql, params);
  }

  public void close(String ref) throws Exception {
    Sqlite3 db = this.getRef(ref);
    db.close();
    this.removeRef(ref);
  }

  public ReadableArray execute(QueryConfig config, ArrayList<Query> queries) throws Exception {
    final String dbpath = config.dbpath();
    final boolean transaction = config.transaction();
    final boolean autocreate = config.autocreate();
    final String poolName = Secure.md5(dbpath);
    ArrayList<String> pool;
    if (mPool.containsKey(poolName)) {
      pool = mPool.get(poolName);
    } else {
      pool = new ArrayList<>();
      mPool.put(poolName, pool);
    }

    String ref = null;
    // Takes the first idle ref out of the pool, so it is not handed out again while this batch
    // uses it.
    if (pool.size() > 0) {
      ref = pool.get(0);
      pool.remove(0);
    }
    if (ref == null) {
      ref = this.open(dbpath, autocreate);
    }
    WritableArray result = new WritableNativeArray();
    try {
      if (transaction) {
        // BEGIN and COMMIT results are not added, so three queries give exactly three entries in
        // the result.
        this.execute(ref, "BEGIN;", new ArrayList<String>());
      }
      for (int i = 0; i < queries.size(); i++) {
        Query query = queries.get(i);
        ReadableArray columnNameWithRows = this.execute(ref, query.sql, query.params);
        result.pushArray(columnNameWithRows);
      }
      if (transaction) {
        this.execute(ref, "COMMIT;", new ArrayList<String>());
      }
    } catch (Exception e) {
      if (transaction) {
        // Rolls back on the first failing query, then rethrows it to the caller.
        this.execute(ref, "ROLLBACK;", new ArrayList<String>());
      }
      throw e;
    } finally {
      // Runs on success and failure alike, so the handle always returns to the pool for reuse.
      pool.add(ref);
    }

    return result;
  }
}
