/*
 * Buffers analytics events as newline-separated JSON lines in a cache file under the app's files
 * directory, rotates that file into uniquely named archive files, and uploads the archives over
 * HTTP with gzip. One instance is kept per application context. An event goes from collect through
 * recordData to append, which queues record on mRecordQueue. record writes a start line before the
 * first event of each batch and archives once the byte count reaches the cache size. A repeating
 * CountDownTimer also queues an archive when auto-report is on and the batch is not empty. archive
 * appends an end line, renames the file, resets the stream and counter, and starts an UploadTask
 * unless one is running; that task sends archives in sorted name order and deletes each one that
 * succeeds.
 */
package com.valrolia.story.helpers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
  /**
   * Keyed by application context, as getInstance normalizes it; weak keys let an entry go once its
   * context is no longer strongly reachable.
   */
  private static WeakHashMap<Context, Analytics> instances = new WeakHashMap<Context, Analytics>();
  private static String TAG = "BCAnalytics";

  /**
   * Archive threshold in bytes (64 KiB); getCacheSize falls back to it while mCacheSize is 0.
   */
  private static long CACHE_SIZE_DEFAULT = 65536;
  /**
   * Report interval in milliseconds (60 s); getDuration falls back to it while mDuration is 0.
   */
  private static long CACHE_DURATION_DEFAULT = 60 * 1000;

  private long mCacheSize;
  /**
   * Bytes written to cache.log since the last archive, counting the start line and one newline per
   * record. Zero means no batch is open: the next record writes a start line first, and the timer
   * skips archiving.
   */
  private long mBuffedLength;
  /**
   * Append stream on cache.log, opened lazily by _record and closed and nulled by archive, so the
   * next write opens a fresh file after the rename.
   */
  private OutputStream mOutputStream;
  private long mDuration;
  private boolean mAutoReport = true;
  private Context mContext;
  private TaskQueue mRecordQueue;
  private File mCacheDir;
  /**
   * Non-null while an upload runs; upload() checks it to avoid a second task, and the task clears
   * it when it finishes or is cancelled.
   */
  private UploadTask mUploadTask;
  private URL mUploadUrl;
  private Map<String, String> mUploadHeaders;
  private String mDeviceId;
  private String mUserId;
  /**
   * Ids whose collect calls are dropped; synchronized because collect may be called from any
   * thread.
   */
  private Set<Object> mPausedEvents = Collections.synchronizedSet(new HashSet<Object>());

  protected Analytics(Context context) {
    mContext = context;
    mRecordQueue = new TaskQueue();
    mRecordQueue.start();
    // Archives any cache.log left behind by an earlier run, so that batch is closed with an end
    // line and queued for upload before new events arrive.
    this.archive();
    this.startReportTimer();
  }

  @Override
  protected void finalize() throws Throwable {
    mRecordQueue.stop();
    super.finalize();
  }

  /**
   * Going through the application context makes every Activity or Service of the app share one
   * instance; synchronized so two threads cannot each create one for the same context.
   */
  public static synchronized Analytics getInstance(final Context _context) {
    Context context = _context.getApplicationContext();
    Analytics instance;
    if (!instances.containsKey(context)) {
      instance = new Analytics(context);
      instances.put(context, instance);
    } else {
      instance = instances.get(context);
    }
    return instance;
  }

  /**
   * The write is deferred to mRecordQueue instead of touching the file on the caller's thread.
   */
  public void append(final String message) {
    mRecordQueue.addTask(new Runnable() {
      @Override
      public void run() {
        record(message);
      }
    });
  }

  /**
   * The event is serialized here, so its timestamp is the time of the call, not the time the
   * queued write runs.
   */
  public void collect(String eventId) {
    if (mPausedEvents.contains(eventId)) return;
    this.append(this.recordData(eventId, null));
  }

  public void collect(String eventId, String data) {
    if (mPausedEvents.contains(eventId)) return;
    this.append(this.recordData(eventId, data));
  }

  public void collect(String eventId, JSONObject data) {
    if (mPausedEvents.contains(eventId)) return;
    this.append(this.recordData(eventId, data));
  }

  /**
   * collect tests membership with the String event id, so only String entries in the list can
   * resume or pause an event.
   */
  public void startAutoCapture(List<Object> eventIds) { mPausedEvents.removeAll(eventIds); }

  public void pauseAutoCapture(List<Object> eventIds) { mPausedEvents.addAll(eventIds); }

  /**
   * Builds {"id", "timestamp" in epoch ms, optional "data"}; a JSONObject is nested as an object,
   * a String stays a string. On JSONException it returns "", which append still records as an
   * empty line.
   */
  private String recordData(String eventId, Object data) {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("id", eventId);
      long currentTime = new Date().getTime();
      jObj.put("timestamp", currentTime);
      if (data != null) {
        jObj.put("data", data);
      }
      return jObj.toString();

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return "";
  }

  public URL getUploadUrl() {
    return mUploadUrl;
  }

  public synchronized void setUploadUrl(URL uploadUrl) { mUploadUrl = uploadUrl; }

  public Map<String, String> getUploadHeaders() {
    return mUploadHeaders;
  }

  public synchronized void setUploadHeaders(Map<String, String> uploadHeaders) { mUploadHeaders = uploadHeaders; }

  public long getCacheSize() {
    // Any non-zero value is used as is; a negative one makes every record reach the threshold and
    // archive at once.
    if (mCacheSize == 0) return CACHE_SIZE_DEFAULT;
    return mCacheSize;
  }

  public synchronized void setCacheSize(long cacheSize) { mCacheSize = cacheSize; }

  public long getDuration() {
    // Only startReportTimer reads this, once in the constructor, so setDuration after getInstance
    // does not change the tick interval.
    if (mDuration == 0) return CACHE_DURATION_DEFAULT;
    return mDuration;
  }

  public synchronized void setDuration(long duration) { mDuration = duration; }

  public synchronized boolean isAutoReport() { return mAutoReport; }

  public synchronized void setAutoReport(boolean autoReport) { mAutoReport = autoReport; }

  public String getDeviceId() {
    // Until an id is set, every call looks up ANDROID_ID again; the looked-up value is not stored
    // in mDeviceId.
    if (mDeviceId == null) {
      ContentResolver contentResolver = mContext.getContentResolver();
      @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
      return deviceId;
    }
    return mDeviceId;
  }

  public synchronized void setDeviceId(String deviceId) { mDeviceId = deviceId; }

  public String getUserId() { return mUserId; }

  public synchronized void setUserId(String userId) { mUserId = userId; }

  protected File getCacheDir() {
    // Memoized after the first call; the directory is created if it does not exist yet.
    if (mCacheDir != null) return mCacheDir;

    String path = String.format("%s/%s", mContext.getFilesDir().getAbsolutePath(), "77adaae0825134c0e994a115d81de8f9");
    mCacheDir = new File(path);
    if (!mCacheDir.exists()) {
      mCacheDir.mkdirs();
    }
    return mCacheDir;
  }

  protected File getCacheFile() {
    File cacheDir = getCacheDir();
    // The open batch always has this fixed name; UploadTask.next skips it by this suffix.
    String path = String.format("%s/cache.log", cacheDir.getAbsolutePath());
    return new File(path);
  }

  protected File getArchiveFile() {
    File cacheDir = getCacheDir();
    long timeTap = new Date().getTime();
    // Any epoch time from 36^7 to 36^8 − 1 ms (78,364,164,096 to 2,821,109,907,455) has 8 base-36
    // digits, and '0'–'9' sort before 'a'–'z', so equal-length names sort in time order for
    // next(). The UUID keeps names unique within one millisecond.
    String timeTapStr = Long.toString(timeTap, 36);
    String uuid = UUID.randomUUID().toString();
    String path = String.format("%s/%s-%s.log", cacheDir.getAbsolutePath(), timeTapStr, uuid);
    return new File(path);
  }

  private void startReportTimer() {
    // A total of Long.MAX_VALUE makes the timer tick effectively forever, at the interval read
    // once from getDuration.
    new CountDownTimer(Long.MAX_VALUE, this.getDuration()) {
      @Override
      public void onTick(long millisUntilFinished) {
        // The tick only queues the check, so archive runs from mRecordQueue like record does,
        // rather than from the timer callback.
        mRecordQueue.addTask(new Runnable() {
          @Override
          public void run() {
            if (!isAutoReport()) return;

            // empty cache file
            if (mBuffedLength == 0) return;

            archive();
          }
        });
      }

      @Override
      public void onFinish() {}
    }.start();
  }

  /**
   * Returns the bytes written: the message's UTF-8 length plus 1 for the leading newline, so "{}"
   * yields 3. It returns 0 on an I/O error, so a failed write does not count toward the cache
   * size.
   */
  private int _record(String message) {
    try {
      if (mOutputStream == null) {
        File cacheFile = getCacheFile();
        if (!cacheFile.exists()) {
          cacheFile.createNewFile();
        }
        mOutputStream = new FileOutputStream(getCacheFile(), true);
      }
      // seperate by new line
      mOutputStream.write("\n".getBytes(StandardCharsets.UTF_8));
      byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
      mOutputStream.write(bytes);
      mOutputStream.flush();
      return bytes.length + 1;

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return 0;
  }

  private void record(final String message) {
    // if first cache dump, record a begin line
    if (mBuffedLength == 0) {
      String startLine = this.getStartLine();
      long size = _record(startLine);
      mBuffedLength += size;
    }

    long numberOfBytes = this._record(message);
    mBuffedLength += numberOfBytes;
    // The check runs after the write, so a batch can exceed the threshold by up to one record:
    // with 65,530 bytes buffered, a 99-byte record brings it to 65,630 and only then archives.
    if (mBuffedLength >= this.getCacheSize()) {
      this.archive();
    }
  }

  private void archive() {
    File cacheFile = getCacheFile();
    if (cacheFile.exists()) {
      // Written before the rename so the end line lands in the archived file; _record reopens the
      // stream if this instance has not written yet.
      this._record(this.getEndLine());
      cacheFile.renameTo(getArchiveFile());
    }

    // Closing after the rename leaves cache.log absent until the next _record creates it.
    mBuffedLength = 0;
    if (mOutputStream != null) {
      try {
        mOutputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      mOutputStream = null;
    }

    // Called even when no file was archived, so archives left from failed uploads are retried.
    this.upload();
  }

  private void upload() {
    // AsyncTask.execute runs doInBackground off the calling thread; only one task runs at a time.
    if (mUploadTask != null) return;

    mUploadTask = new UploadTask(this);
    mUploadTask.execute();
  }

  /**
   * Header record opening each batch, with app version name and code, locale country, Build
   * fields, the device id and the user id when set. After a JSONException the fields put so far
   * are still returned.
   */
  String getStartLine() {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("id", "start_line");
      long currentTime = new Date().getTime();
      jObj.put("timestamp", currentTime);
      JSONObject data = new JSONObject();
      jObj.put("data", data);
      data.put("platform", "android");
      data.put("version", this.getAppVersionName(mContext));
      data.put("build", this.getAppVersionCode(mContext));
      data.put("country_code", mContext.getResources().getConfiguration().locale.getCountry());
      data.put("display", Build.DISPLAY);
      data.put("product", Build.PRODUCT);
      data.put("device", Build.DEVICE);
      data.put("board", Build.BOARD);
      data.put("brand", Build.BRAND);
      data.put("model", Build.MODEL);
      data.put("hardware", Build.HARDWARE);
      data.put("release", Build.VERSION.RELEASE);
      data.put("device_id", this.getDeviceId());
      if (mUserId != null) {
        data.put("user_id", mUserId);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jObj.toString();
  }

  /**
   * Closing record of a batch, carrying only device_id and user_id.
   */
  String getEndLine() {
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("id", "end_line");
      long currentTime = new Date().getTime();
      jObj.put("timestamp", currentTime);
      JSONObject data = new JSONObject();
      jObj.put("data", data);
      data.put("device_id", this.getDeviceId());
      if (mUserId != null) {
        data.put("user_id", mUserId);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jObj.toString();
  }

  public static long getAppVersionCode(Context context) {
    long appVersionCode = 0;
    try {
      PackageInfo packageInfo = context.getApplicationContext()
          .getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      // From API 28 getLongVersionCode also includes versionCodeMajor in the high 32 bits; older
      // APIs only have the int versionCode. 0 is returned if the package is not found.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        appVersionCode = packageInfo.getLongVersionCode();
      } else {
        appVersionCode = packageInfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("", e.getMessage());
    }

    return appVersionCode;
  }

  public static String getAppVersionName(Context context) {
    // Stays "" if the package is not found.
    String appVersionName = "";
    try {
      appVersionName = context.getApplicationContext()
          .getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("", e.getMessage());
    }

    return appVersionName;
  }

  static String hash(String plain) {
    try {
      // If no provider knows the name "SHA256", the method returns "".
      MessageDigest digest = MessageDigest.getInstance("SHA256");
      digest.update(plain.getBytes(StandardCharsets.UTF_8));
      byte[] digestBytes = digest.digest();
      StringBuilder hexBuilder = new StringBuilder();
      for (byte b : digestBytes) {
        // %02X on a Byte formats negative values as two digits, e.g. -1 becomes "FF", so the
        // 32-byte digest gives 64 uppercase hex chars.
        hexBuilder.append(String.format("%02X", b));
      }
      // 32 hex chars (128 bits)
      return hexBuilder.toString().substring(0, 32);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /** This class uploads log file to server
   */
  class UploadTask extends AsyncTask<Object, Integer, Integer> {
    /**
     * The client limits each whole call to 30 s and gzips every request body through
     * GzipRequestInterceptor.
     */
    private OkHttpClient mHttpClient;
    private Analytics mAnalytics;

    UploadTask(Analytics analytics) {
      mAnalytics = analytics;

      mHttpClient = new OkHttpClient().newBuilder()
          .callTimeout(30, TimeUnit.SECONDS)
          .addInterceptor(new GzipRequestInterceptor())
          .build();
    }

    @Override
    protected Integer doInBackground(Object... voids) {
      try {
        this.doUpload();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      return null;
    }

    /**
     * Each pass takes the first file from next(), uploads it, deletes it on success and sleeps 2
     * s, or 30 s on failure. A failed file stays and is retried on the next pass, because next()
     * returns the same lowest name. With three archives that all succeed, the loop sleeps three
     * times, 6 s in all, then stops when next() returns null.
     */
    private void doUpload() {
      do {
        boolean result = true;
        File nextFile = this.next();
        if (nextFile == null) break;
        // do the upload
        try {
          this.upload(nextFile);
        } catch (Exception e) {
          result = false;
          Log.e(TAG, e.getMessage());
          e.printStackTrace();
        }

        if (result) {
          nextFile.delete();
        }

        // sleep for 30 seconds if failed
        long sleepTime = result ? 2 * 1000 : 30 * 1000;

        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
          e.printStackTrace();
          // An interrupt, as from cancel(true), ends the loop.
          break;
        }
      } while (true);
    }

    /**
     * get next file to be uploaded
     * @return next file to be uploaded
     */
    private File next() {
      // Sorting full paths in one directory orders by the base-36 time prefix, oldest first. With
      // 53 archives, the 3 lowest are deleted and the oldest of the remaining 50 is returned.
      File cacheDir = mAnalytics.getCacheDir();
      List<String> fileNames = new ArrayList<>();
      for (File file : cacheDir.listFiles()) {
        String filePath = file.getAbsolutePath();
        if (filePath.endsWith("cache.log")) continue;

        fileNames.add(filePath);
      }

      Collections.sort(fileNames);
      // keep at most 50 pending files, dropping the oldest
      while (fileNames.size() > 50) {
        String dropped = fileNames.remove(0);
        try {
          File droppedFile = new File(dropped);
          droppedFile.delete();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (fileNames.size() == 0) return null;

      return new File(fileNames.get(0));
    }

    private void upload(File file) throws IOException {
      InputStream inputStream = null;
      try {
        inputStream = new FileInputStream(file);
        RequestBody fileBody = this.create(inputStream);
        // The millisecond time makes each attempt's id differ, e.g. ".../a.log-12345" is hashed
        // into a 32-char hex requestId.
        String rawRequestId = String.format("%s-%s", file.getAbsolutePath(), new Date().getTime());
        String requestId = Analytics.hash(rawRequestId);
        String raw = String.format("%s--%s", requestId, file.getName());
        // The signature hashes requestId + "--" + the file's name, both of which are also sent as
        // headers.
        String signature = Analytics.hash(raw);
        Request.Builder builder = new Request.Builder();
        builder.url(mAnalytics.getUploadUrl());

        // headers
        builder.header("content-type", "text/plain");
        builder.header("x-event-cache-id", file.getName());
        builder.header("x-request-id", requestId);
        builder.header("x-sign", signature);
        builder.post(fileBody);

        Response response = mHttpClient.newCall(builder.build()).execute();
        int statusCode = response.code();
        // Any status outside 200–299 logs the body and throws, so doUpload keeps the file and
        // waits 30 s.
        if (statusCode < 200 || statusCode >= 300) {
          byte[] data = response.body().bytes();
          Log.d(TAG, new String(data));
          throw new UnknownServiceException("Server error");
        }
        response.close();
      } finally {
        if (inputStream != null) {
          inputStream.close();
        }
      }
    }

    /**
     * Streams the file instead of loading it into memory; for a FileInputStream, available() gives
     * the remaining bytes as the length. writeTo consumes and closes the stream, so the body can
     * be written only once.
     */
    private RequestBody create(final InputStream inputStream) {
      return new RequestBody() {
        @Override
        @Nullable
        public MediaType contentType() {
          return MediaType.get("text/plain");
        }

        @Override
        public long contentLength() throws IOException {
          return inputStream.available();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
          Source source = null;
          try {
            source = Okio.source(inputStream);
            sink.writeAll(source);
          } finally {
            Util.closeQuietly(source);
          }
        }
      };
    }

    @Override
    protected void onPostExecute(Integer integer) {
      // Clearing the field lets the next archive start a new task.
      mAnalytics.mUploadTask = null;
      super.onPostExecute(integer);
    }

    @Override
    protected void onCancelled() {
      mAnalytics.mUploadTask = null;
      super.onCancelled();
    }
  }

  static class GzipRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
      Request originalRequest = chain.request();
      // Requests without a body, or already carrying a Content-Encoding, pass through unchanged.
      if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
        return chain.proceed(originalRequest);
      }

      Request compressedRequest = originalRequest.newBuilder()
          .header("Content-Encoding", "gzip")
          .method(originalRequest.method(), gzip(originalRequest.body()))
          .build();
      return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
      return new RequestBody() {
        @Override
        public MediaType contentType() {
          return body.contentType();
        }

        @Override
        public long contentLength() {
          // With length -1, OkHttp sends the body with chunked transfer encoding.
          return -1; // We don't know the compressed length in advance!
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
          BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
          body.writeTo(gzipSink);
          // Closing finishes the deflate stream and writes the gzip trailer; without it the server
          // would get a truncated body.
          gzipSink.close();
        }
      };
    }
  }
}
