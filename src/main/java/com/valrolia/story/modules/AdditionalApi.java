/*
 * Exposes promise-based native calls to JS: reading or setting the Facebook SDK app id, forwarding
 * screen changes and events to the Umeng agent, reporting a storage directory, and running batches
 * of SQL against a per-name SQLite file. getHomeDir is shared by homedir and queryDatabase, so
 * database files sit in the external files directory when it is available and in internal storage
 * otherwise. The two analytics calls resolve true even when the agent call fails.
 */
package com.valrolia.story.modules;

import com.valrolia.story.helpers.Secure;
import com.valrolia.story.helpers.Sqlite;
import com.facebook.FacebookSdk;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@ReactModule(name = DeviceInfo.MODULE_NAME)
public class AdditionalApi extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "BNAdditionalApi";
  private Sqlite sqlite= new Sqlite();

  public AdditionalApi(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void setFaceBookAppId(String fbAppId,Promise promise){
    // An empty id acts as a getter and resolves with the id the SDK currently holds; any other
    // value replaces that id and resolves true.
    if(fbAppId.length()==0){
      promise.resolve(FacebookSdk.getApplicationId());
    }
    else{
      FacebookSdk.setApplicationId(fbAppId);
      promise.resolve(true);
    }

  }


  @ReactMethod
  public void logScreenChange(String outName,String inName,Promise promise) {
    try {
      // Either name may be null or empty, so one call can close the old page, open the new one, or
      // both; the end is sent before the start.
      if(outName!=null && outName.length()>0){
        MobclickAgent.onPageEnd(outName);
      }
      if(inName!=null && inName.length()>0){
        MobclickAgent.onPageStart(inName);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    promise.resolve(true);
  }

  @ReactMethod
  void logEvent(String eventName, ReadableMap params,Promise promise) {
    try{
      // Any exception here, including one from a null params map, is only printed, and the promise
      // still resolves true.
      MobclickAgent.onEventObject(getCurrentActivity(), eventName, params.toHashMap());
    }
    catch(Exception e){
      e.printStackTrace();
    }
    promise.resolve(true);
  }


  private String getHomeDir(){
    try {
      // getExternalFilesDir can return null when external storage is unavailable; the resulting
      // exception falls back to the internal files directory.
      return getReactApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }
    catch (Exception e) {
      return getReactApplicationContext().getFilesDir().getAbsolutePath();
    }
  }


  @ReactMethod
  void homedir(Promise promise) {
    try{
      promise.resolve(getHomeDir());
    }
    catch(Exception e){
      promise.reject(e);
    }
  }

  @ReactMethod
  void queryDatabase(ReadableMap conf ,ReadableArray sqls,Promise promise) {
    try{
      String name=conf.getString("name");
      final Boolean useTransaction=conf.getBoolean("transaction");
      final Boolean autocreate=conf.getBoolean("autoCreate");
      // The file name is derived from the logical name, so the same name always reopens the same
      // file in the home directory.
      String filename=Secure.md5(name);
      final String dbpath=getHomeDir()+"/"+filename;
      ArrayList<Sqlite.Query> qs=new ArrayList<Sqlite.Query>();
      // Each entry must be a map holding an "sql" string and a "params" array whose items are read
      // as strings; a missing key or a bad item rejects the whole batch before any SQL runs.
      for(int i=0; i<sqls.size();i++){
        ReadableMap v=sqls.getMap(i);
        Sqlite.Query query=new Sqlite.Query();
        query.sql=v.getString("sql");
        query.params=new ArrayList<String>();
        ReadableArray params= v.getArray("params");
        for(int ip=0;ip<params.size();ip++){
          String param= params.getString(ip);
          query.params.add(param);
        }
        qs.add(query);
      }

      // The final locals are captured by the anonymous config; whatever Sqlite.execute returns is
      // resolved unchanged, and any exception, including a missing conf key, rejects.
      Object result= sqlite.execute(new Sqlite.QueryConfig() {
        @Override
        public String dbpath() {
          return dbpath;
        }
        @Override
        public boolean transaction() {
          return useTransaction;
        }
        @Override
        public boolean autocreate() {
          return autocreate;
        }
      },qs);
      promise.resolve(result);
    }
    catch(Exception e){
      promise.reject(e);
    }
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

}
