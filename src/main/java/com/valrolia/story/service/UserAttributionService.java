/*
 * Reports the Play install referrer to an attribution endpoint, aiming for one successful report
 * per install. init derives the upload URL from the protocol and host of a fixed analytics URL
 * with a new path, then runs handle on the AsyncTask thread pool. Progress is kept in the
 * "UserAttribution" shared preferences as uploadStatus: with none, the referrer is requested
 * through Installation and onDetails caches it, marks noneUpload and uploads; with noneUpload, the
 * cached referrer is uploaded again; uploaded ends all work. Only a 2xx response sets uploaded, so
 * a failed upload is retried on the next init.
 */
package com.valrolia.story.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.installreferrer.api.ReferrerDetails;
import com.app.utils.AdvertisingId;
import com.app.utils.DeviceInfo;
import com.app.utils.Installation;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Executor;

import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributionService extends BaseService implements Installation.OnInstallReferrerDetails {
    /**
     * Holds an absolute URL, so BaseService.getUrl returns it unchanged.
     */
    String uploadUrl;
    final String USER_ATTRIBUTION="UserAttribution";
    /**
     * handle, the onDetails work and every upload run on this pool, keeping network calls off the
     * main thread.
     */
    private Executor mExecutor;
    /**
     * These are the values stored under uploadStatus; a missing key reads as none.
     */
    final String STATUS_NONE="none";
    final String STATUS_UPLOADED="uploaded";
    final String STATUS_NONE_UPLOAD="noneUpload";



    Context context;
    public  UserAttributionService(Context _context,String _uploadUrl ){
        this.context=_context;
        mExecutor=AsyncTask.THREAD_POOL_EXECUTOR;
        this.uploadUrl =_uploadUrl;
    }

    public static void init(Context context){
        try {
            final URL url = new URL("https://analytics.storyapp.example/api/v1/app");
            // Rebuilding the URL from protocol and host drops the original path and port, so an
            // address ending in /api/v1/app becomes the same scheme and host with
            // /api/v1/attribution.
            final UserAttributionService service=new UserAttributionService(context,new URL(url.getProtocol(),url.getHost(),"/api/v1/attribution").toString());
            // Exceptions from handle are only printed, and any failure while building the URL is
            // caught as well, so init never throws to its caller.
            service.mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        service.handle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any other status, including uploaded, falls through and does nothing.
     */
    public void handle() {
        String status = getUploadStatus();
        if (STATUS_NONE.equals(status)) {
            this.initInstallAndUpload();
        } else if (STATUS_NONE_UPLOAD.equals(status)) {
            JSONObject r = getReferrerByCache();
            // noneUpload with no cached referrer (an empty install_referrer) resets to none and
            // asks for the referrer again.
            if (r == null) {
                this.setUploadStatus(STATUS_NONE);
                this.initInstallAndUpload();
                return;
            }
            this.upload(r);
        }
    }

    private void initInstallAndUpload() {
        new Installation().getReferrerDetails(context, this);
    }

    @Override
    public void onDetails(Exception err, final ReferrerDetails data) {
        // The work is posted to the executor, so the upload never runs on the thread that delivers
        // the callback.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty referrer makes getReferrer return null; the cache step then throws,
                    // the outer catch prints it, and the status stays none, so the next init asks
                    // again.
                    JSONObject referrer = getReferrer(data);
                    // The referrer is cached before noneUpload is set, so that status always has a
                    // referrer to resend if the upload below fails or the process stops.
                    setReferrerToCache(referrer);
                    setUploadStatus(STATUS_NONE_UPLOAD);
                    upload(referrer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * synchronized keeps two uploads from this instance from running at the same time on different
     * pool threads.
     */
    synchronized private void upload(JSONObject referrer) {
        // A null signature, from a JSON or digest failure, skips the upload and leaves the status
        // unchanged.
        String signature= signatureReferrer(referrer);
        if(signature==null){
            return;
        }
        try {
            JSONObject data=getUploadRecord(referrer,signature);
            Headers headers= new Headers.Builder().add("content-type","application/json").build();
            Response resp=post(this.uploadUrl,data,headers);
            // The body is read in full only for this log line; a non-2xx code leaves noneUpload,
            // so the cached referrer is sent again later.
            Log.i(TAG, "upload attribution info :" +resp.code()+" "+ new String(resp.body().bytes()));
            if(resp.code()>=200&&resp.code()<300){
                setUploadStatus(STATUS_UPLOADED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private String getUploadStatus() {
        SharedPreferences sharedPref = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
        return sharedPref.getString("uploadStatus", STATUS_NONE);
    }
    /**
     * Keys are sorted and each one present is appended as key=value with no separator, followed by
     * the package name, and then hashed with SHA-256. For example, with only install_referrer
     * "abc" and package "p", the input is "install_referrer=abcp". Absent keys are skipped
     * entirely.
     */
    private String signatureReferrer(JSONObject referrer)  {
        String[] keys= new String[]{
                "install_referrer",
                "referrer_click_timestamp_seconds",
                "install_begin_timestamp_seconds",
                "google_play_instant",
                "referrer_click_timestamp_server_seconds",
                "install_begin_timestamp_server_seconds",
                "install_version",
        };
        // After sorting, the order is google_play_instant, install_begin_timestamp_seconds,
        // install_begin_timestamp_server_seconds, install_referrer, install_version,
        // referrer_click_timestamp_seconds, referrer_click_timestamp_server_seconds.
        Arrays.sort(keys);
        StringBuilder builder= new StringBuilder();
        try {
            for(int i=0;i<keys.length;i++){
                String key=keys[i];
                if(referrer.has(key)){
                    builder.append(key+"="+referrer.get(key));
                }
            }
            builder.append(context.getApplicationContext().getPackageName());
            return  SHA(builder.toString(),"SHA-256");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller continues.
     */
    private void setUploadStatus(String status) {
        SharedPreferences sharedPref = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("uploadStatus", status);
        editor.commit();
    }
    private JSONObject getReferrerByCache(){
        JSONObject json=null;
        SharedPreferences sharedPref = context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
        try {
            // An empty or missing install_referrer means nothing usable is cached, and null is
            // returned.
            if (sharedPref.getString("install_referrer", "").equals(""))
                return null;
            json = new JSONObject();
            json.put("install_referrer", sharedPref.getString("install_referrer", ""));
            // Numeric and boolean fields are read back with the same int and boolean types they
            // were stored with, defaulting to 0 or false.
            json.put("referrer_click_timestamp_seconds", sharedPref.getInt("referrer_click_timestamp_seconds", 0));
            json.put("install_begin_timestamp_seconds", sharedPref.getInt("install_begin_timestamp_seconds", 0));
            json.put("google_play_instant", sharedPref.getBoolean("google_play_instant", false));

            json.put("referrer_click_timestamp_server_seconds", sharedPref.getInt("referrer_click_timestamp_server_seconds", 0));
            json.put("install_begin_timestamp_server_seconds", sharedPref.getInt("install_begin_timestamp_server_seconds", 0));
            // install_version is added only when it was stored, so the replayed referrer signs the
            // same set of keys as the original.
            if(sharedPref.contains("install_version")){
                json.put("install_version", sharedPref.getString("install_version", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  json;
    }
    private void setReferrerToCache(JSONObject referrer){
        try {
            SharedPreferences sharedPref =  context.getSharedPreferences(USER_ATTRIBUTION, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("install_referrer", referrer.getString("install_referrer"));
            editor.putInt("referrer_click_timestamp_seconds", referrer.getInt("referrer_click_timestamp_seconds"));
            editor.putInt("install_begin_timestamp_seconds", referrer.getInt("install_begin_timestamp_seconds"));
            editor.putBoolean("google_play_instant", referrer.getBoolean("google_play_instant"));


            editor.putInt("install_begin_timestamp_server_seconds", referrer.getInt("install_begin_timestamp_server_seconds"));
            editor.putInt("referrer_click_timestamp_server_seconds", referrer.getInt("referrer_click_timestamp_server_seconds"));
            // The key can be absent because JSONObject.put with a null value removes the key
            // instead of storing it.
            if(referrer.has("install_version")){
                editor.putString("install_version", referrer.getString("install_version"));
            }
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the upload body from the referrer, its signature, app identifiers and Build fields. A
     * JSONException stops at the field that failed, but everything added before it is still
     * returned.
     */
    private JSONObject getUploadRecord(JSONObject referrer,String signature)  {
        JSONObject data=new JSONObject();
        try {
            // The advertising-id lookups catch Throwable, so even an Error from them only leaves
            // those two fields out and the rest of the record is still built.
            try {
                data.put("advertisingId", AdvertisingId.getAdvertisingId(context));
                data.put("isLimitAdTrackingEnabled", AdvertisingId.isLimitAdTrackingEnabled(context));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            data.put("android_id", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            data.put("os", DeviceInfo.getOS());
            data.put("osVersion", DeviceInfo.getOSVersion());
            data.put("brand", Build.BRAND);
            data.put("model", DeviceInfo.getDeviceType(context));
            data.put("version", DeviceInfo.getAppVersion(context));
            data.put("build", DeviceInfo.getAppVersionCode(context));
            data.put("applicationId", context.getApplicationContext().getPackageName());
            // The referrer is nested as an object next to its signature; the signature covers only
            // referrer fields and the package name, not the device fields.
            data.put("referrer",referrer);
            data.put("signature",signature);


            data.put("ID", Build.ID);
            data.put("DISPLAY", Build.DISPLAY);
            data.put("PRODUCT", Build.PRODUCT);
            data.put("DEVICE", Build.DEVICE);
            data.put("BOARD", Build.BOARD);
            data.put("MANUFACTURER", Build.MANUFACTURER);
            data.put("BRAND", Build.BRAND);
            data.put("MODEL", Build.MODEL);
            data.put("BOOTLOADER", Build.BOOTLOADER);
            data.put("HARDWARE", Build.HARDWARE);
            data.put("SERIAL", Build.SERIAL);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  data;
    }
    private JSONObject getReferrer(ReferrerDetails response){
        JSONObject json=null;
        try {
            // An empty install referrer yields null, which callers treat as no referrer.
            if("".equals(response.getInstallReferrer())){
                return null;
            }
            json=new JSONObject();
            json.put("install_referrer",response.getInstallReferrer());
            json.put("referrer_click_timestamp_seconds",response.getReferrerClickTimestampSeconds());
            json.put("install_begin_timestamp_seconds",response.getInstallBeginTimestampSeconds());
            json.put("google_play_instant",response.getGooglePlayInstantParam());

            json.put("referrer_click_timestamp_server_seconds",response.getReferrerClickTimestampServerSeconds());
            json.put("install_begin_timestamp_server_seconds",response.getInstallBeginTimestampServerSeconds());
            // If getInstallVersion returns null, put removes the key, and later steps treat
            // install_version as absent.
            json.put("install_version",response.getInstallVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null for null or empty input and for an unknown algorithm name. Otherwise it returns
     * the lowercase hex digest of the string's bytes in the platform default charset.
     */
    private String SHA(String strIn, String shaFlag) {
        if (strIn == null)
            return (null);
        if (strIn.length() <= 0)
            return (null);
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance(shaFlag);
            sha.update(strIn.getBytes());
            byte[] byteOut = sha.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < byteOut.length; i++) {
                String hexChar = Integer.toHexString(byteOut[i] & 0xFF);
                // Each byte becomes exactly two hex digits; for byte 0x0A, toHexString gives "a"
                // and a leading '0' is added to make "0a".
                if (hexChar.length() == 1) {
                    buffer.append('0');
                }
                buffer.append(hexChar);
            }
            return (buffer.toString());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return (null);
    }


}
