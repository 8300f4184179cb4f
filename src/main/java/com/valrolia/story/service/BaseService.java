/*
 * Base class for HTTP services. It resolves relative paths against a fixed API base URL and sends
 * JSON POST requests through one OkHttpClient shared by all instances. post blocks the calling
 * thread until the response arrives, so subclasses call it off the main thread, and the caller
 * owns the returned Response. setApplication stores the application context in a static field.
 */
package com.valrolia.story.service;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BaseService {
    public static String GET = "GET";
    public static String POST = "POST";
    static String TAG = "ApiService";
    static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");
    private OkHttpClient sharedClient(){
        return HttpClientHolder.client;
    }
    /**
     * Class initialization runs once, so the single client is created exactly once even when
     * several threads ask for it at the same time.
     */
    private static class HttpClientHolder { // 执行到这里的时候才会被加载
        private static OkHttpClient client = new OkHttpClient();
    }
    private static Context mContext = null;

    public static void setApplication(Application application) {
        BaseService.mContext = application.getApplicationContext();
    }

    public String getUrl(String path){
        // Any path that starts with "http", including https URLs, is treated as absolute and
        // returned unchanged.
        if(path.startsWith("http")){
            return path;
        }
        StringBuilder bulid=new StringBuilder();
        String baseUrl="https://api.storyapp.example";
        // Trailing slashes are stripped and exactly one slash is inserted, so "users" and "/users"
        // both resolve to the base URL followed by "/users".
        while (baseUrl.endsWith("/")){
            baseUrl=baseUrl.substring(0,baseUrl.length()-1);
        }
        bulid.append(baseUrl);
        if(!path.startsWith("/")){
            bulid.append("/");
        }
        bulid.append(path);
        return bulid.toString();
    }
    protected Response post(String path ,JSONObject params,Headers headers) throws IOException {
        String url= getUrl(path);
        String body=params.toString();
        // The full request body is logged at debug level.
        Log.d(TAG, String.format("[POST] %s\n%s", url ,body));
        RequestBody requestBody=RequestBody.create(JSON,body);
        Request request= new Request.Builder()
                .url(url)
                .headers(headers)
                .post(requestBody)
                .build();
        return sharedClient().newCall(request).execute();
    }
    /**
     * Convenience overload that sends the request with an empty header set.
     */
    protected Response post(String path,JSONObject params) throws IOException {
        Headers headers = new Headers.Builder().build();
        return post(path,params,headers);
    }
}
