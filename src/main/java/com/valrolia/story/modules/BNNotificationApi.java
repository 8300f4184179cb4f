/*
 * Lets JS post local notifications through BNNotificationManager. The manager is built once in the
 * constructor from the main activity class, the launcher icon and the channel list returned by
 * getPushChannels. pushMessage turns a JS map into a PushConfig, hands it to the manager and
 * resolves with the notification id that JS supplied.
 */
package com.valrolia.story.modules;

import com.valrolia.library.BNNotificationManager;
import com.valrolia.story.MainActivity;
import com.valrolia.story.R;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.ArrayList;

@ReactModule(name = DeviceInfo.MODULE_NAME)
public class BNNotificationApi extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "NBNotificationApi";
  private BNNotificationManager notificationManager;


  public BNNotificationApi(ReactApplicationContext reactContext) {
    super(reactContext);
    notificationManager=new BNNotificationManager(reactContext,MainActivity.class, R.mipmap.ic_launcher,getPushChannels());

  }

  /**
   * The list holds a single channel, chapterUpdate, so that is the channel the manager is set up
   * with.
   */
  private ArrayList<BNNotificationManager.PushChannel> getPushChannels(){
    ArrayList<BNNotificationManager.PushChannel> channels=new ArrayList<BNNotificationManager.PushChannel>();
    channels.add(new BNNotificationManager.PushChannel("chapterUpdate",
      "chapter update message","chapterUpdate"));
    return channels;
  }



  @ReactMethod
  void pushMessage(ReadableMap map, Promise promise) {
    try{
      String channelId= map.getString("channelId");
      String title= map.getString("title");
      String content= map.getString("content");
      // All four keys are required; a missing key or a wrong type throws and rejects the promise.
      Integer notificationId=map.getInt("notificationId");
      BNNotificationManager.PushConfig config=new BNNotificationManager.PushConfig(channelId,notificationId,null,title,content);
      notificationManager.pushMessage(config);
      promise.resolve(notificationId);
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
