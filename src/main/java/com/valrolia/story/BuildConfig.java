package com.valrolia.story;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrolia.story.boxnovel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2296;
  public static final String VERSION_NAME = "1.2.296";
  public static final String BUNDLE_ENV_APP_VERSION = "1.2.296";
  public static final String BUNDLE_ENV_ENV = "product";
  public static final String BUNDLE_ENV_API_HOST = "https://api.readerapp.example";
  public static final String BUNDLE_ENV_WEB_HOST = "https://readerapp.example";
  public static final String BUNDLE_ENV_GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
  public static final String BUNDLE_ENV_FORUM_CDN = "https://cdn.readerapp.example";
  public static final String BUNDLE_ENV_FORUM_URL = "https://forum.readerapp.example/";
  public static final String BUNDLE_ENV_SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String BUNDLE_ENV_SENTRY_ENV = "product";
  public static final String BUNDLE_ENV_ANALYTICS_UPLOAD_URL = "https://analytics.readerapp.example/api/v1/app";
  public static final String BUNDLE_ENV_THEME_NAME = "blue";
  public static final String BUNDLE_ENV_ADJUST_ENV = "product";
  public static final String BUNDLE_ENV_ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
}
