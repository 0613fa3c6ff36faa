package com.fensaro.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * Hosts the React Native root component "main" and keeps root activities alive on back press for
 * Android 11 and below.
 */
class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash is in place before the React root view is
    // created.
    SplashScreenManager.registerOnActivity(this)
    // Saved state is not passed on, so nothing is restored from a previous process and the screen
    // is rebuilt from JavaScript.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
   * On Android 11 and below, moves root activities to the background instead of finishing them.
   */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // With false, moveTaskToBack only succeeds for the task root and returns false
          // otherwise.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          // Returning here means the root activity is never finished on these versions.
          return
      }

      // Use the default back button implementation on newer versions.
      super.invokeDefaultOnBackPressed()
  }
}
