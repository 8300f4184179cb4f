/*
 * Supplies device and app facts to JS as constants of the BNDeviceInfo module, and offers static
 * helpers that take a Context so native code can read the same values without the module.
 * getConstants gathers the values from the instance helpers, which delegate to the static ones.
 * The device id is a random UUID stored in private shared preferences on first request and reused
 * afterwards, so it stays the same until app data is cleared. The channel comes from the Walle
 * channel reader, with fallback values when it is absent or cannot be read.
 */
package com.valrolia.story.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.valrolia.story.BuildConfig;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.meituan.android.walle.WalleChannelReader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

@ReactModule(name = DeviceInfo.MODULE_NAME)
public class DeviceInfo extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "BNDeviceInfo";

  /**
   * These values are read once and exposed to JS as constants. The version name and code are the
   * build's, not read from the package.
   */
  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    HashMap<String, Object> constants = new HashMap<>();
    constants.put("udid", getUserId());
    constants.put("deviceModel", getDeviceModel());
    constants.put("appChannel", getAppChannel());
    constants.put("applicationId", getReactApplicationContext().getPackageName());
    constants.put("brand", Build.BRAND );
    constants.put("os",Build.VERSION.RELEASE );
    constants.put("isPad",isPadDevice());
    constants.put("appVersionName",BuildConfig.VERSION_NAME );
    constants.put("appVersionCode",BuildConfig.VERSION_CODE );
    return constants;
  }



  public DeviceInfo(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public String getUserId(){
    return DeviceInfo.getDeviceId(getReactApplicationContext());
  }

  /**
   * On first use the id is generated and written with commit, which writes synchronously, so the
   * stored id is in place before it is returned.
   */
  public static String getDeviceId(Context context) {
    SharedPreferences sharedPrefs = context.getSharedPreferences(
      "org.babelchain.identifier.device", Context.MODE_PRIVATE);
    String id = sharedPrefs.getString("org.babelchain.identifier.device", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString("org.babelchain.identifier.device", id);
      editor.commit();
    }
    return id;
  }


  private String getDeviceModel()
  {
    // Joins the three build fields with hyphens, giving a value of the form
    // brand-manufacturer-model.
    return  Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL;
  }

  private String getAppChannel(){
      return DeviceInfo.getAppChannel(getReactApplicationContext());
  }

  public static String getAppChannel(Context context) {
    try {
      String chanel=WalleChannelReader.getChannel(context);
        // A null or blank channel gives "GooglePlay", while any exception while reading gives
        // "GooglePlay_E", so a read failure can be told apart from an absent channel.
        if (chanel == null || chanel.trim().isEmpty()) {
            return "GooglePlay";
        }
        return chanel;
    } catch (Exception e) {
      return "GooglePlay_E";
    }
  }

  private boolean isPadDevice(){
    return isPadDevice(getReactApplicationContext());
  }

  public static boolean isPadDevice(Context context)
  {
    // The masked size class is compared with LARGE; since the size constants rise from small to
    // xlarge, both large and xlarge screens count as a pad.
    return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

}
