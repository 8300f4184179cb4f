/*
 * Hosts the React Native component named by getMainComponentName inside a launch-screen layout and
 * reports lifecycle and touch events to Analytics. onCreate makes the launch screen the real
 * content view, and the setContentView override puts the React root view at index 0 beneath it,
 * whichever of the two arrives first. A splash overlay in the launch layout is removed three
 * seconds after creation. Analytics auto-reporting is turned off while paused and restored on the
 * next resume.
 */
package com.valrolia.story;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrolia.story.helpers.Analytics;
import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  private static String AD_IMAGE_SOURCE_KEY = "spk9b2fb2f7467cdcd96cda758820923284";
  private static String AD_IMAGE_PATH_KEY = "spk34e29b9d039ecddedaa1b83cc6b6931";
  private static String AD_IMAGE_METAINFO_KEY = "spk6f177788a1d2244ea95bc77f62d7db3";
  private static String AD_IMAGE_DURATION_KEY = "spk0285508ed6a7757a42c997d12f34b7e";
  private static String AD_IMAGE_EXPIRED_KEY = "spk91c62934e9571658fb095168c7a1f0ef";
  private static String SHARED_PREFERENCE_NAME = "sp1a2f45d46673121124f9f55c11e8e9";
  private static int FADE_DELAY = 1000;
  private static int FADE_DURATION = 325;

  private static AsyncTask D_AsyncTask;

  private RelativeLayout mSplashScreen;
  private FrameLayout mLaunchScreen;

  private RelativeLayout mAdScreen;
  private ImageView mAdImageView;
  private CountDownTimer mCountDownTimer;
  private Button mSkipAdButton;

  private View mReactRootView;

  private Analytics mAnalytics;

  private Boolean mAnalyticAutoReport;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // If super.onCreate hands the React root view to setContentView here, mLaunchScreen is still
    // null, so the view is only remembered; the next statement then attaches it.
    super.onCreate(savedInstanceState);

    setContentView(mLaunchScreen = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.launch_screen, null, false));

    mAnalytics = Analytics.getInstance(getApplicationContext());

    // Drop the splash overlay after a fixed delay
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      final View splashScreen = findViewById(R.id.splash_screen);
      mLaunchScreen.removeView(splashScreen);
    }, 3000);
  }

  @Override
  protected void onResume() {
    mAnalytics.collect("resume");
    // This is null until the first onPause, so the first resume leaves the Analytics setting
    // unchanged; later resumes restore the value saved at pause.
    if (mAnalyticAutoReport != null) {
      mAnalytics.setAutoReport(mAnalyticAutoReport);
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    mAnalytics.collect("pause");
    // The current setting is saved before being forced to false so that onResume can restore it.
    mAnalyticAutoReport = mAnalytics.isAutoReport();
    mAnalytics.setAutoReport(false);
    super.onPause();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Analytics failures are swallowed so the event always reaches super; only ACTION_DOWN is
    // recorded, giving one event per gesture.
    try {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        mAnalytics.collect("touch_start");
      }
    } catch (Exception e) {
    }
    return super.dispatchTouchEvent(ev);
  }

  // The launch screen is the real content view; the React root view is placed beneath it
  @Override
  public void setContentView(View view) {
    if (view == mLaunchScreen) {
      super.setContentView(view);
      if (mReactRootView != null) {
        mLaunchScreen.addView(mReactRootView, 0);
      }
    } else {
      mReactRootView = view;
      if (mLaunchScreen != null) {
        mLaunchScreen.addView(mReactRootView, 0);
      }
    }
  }

  @Override
  public void applyOverrideConfiguration(Configuration overrideConfiguration) {
    // On API 21 through 25 the override configuration is not applied at all.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
      return;
    }
    super.applyOverrideConfiguration(overrideConfiguration);
  }

  @Override
  protected String getMainComponentName() {
    return "ValroLia";
  }
}
