/*
 * Robolectric tests that check how the app is launched and themed, against the merged manifest and
 * the compiled resources. The tests that change Build.VERSION.SDK_INT rely on restoreSdk to put
 * back the value captured when the test instance was created.
 */
package com.fensaro.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new instance for each test, so this holds the run's real SDK level and
   * restoreSdk undoes any reflective change made in that test.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  /**
   * setPackage limits matches to this app. MATCH_DEFAULT_ONLY only matches filters that declare
   * CATEGORY_DEFAULT, which is why the launcher query passes 0 instead.
   */
  private fun resolve(intent: Intent, flags: Int = PackageManager.MATCH_DEFAULT_ONLY) =
      app.packageManager.resolveActivity(intent.setPackage(app.packageName), flags)
          ?.activityInfo?.name

  @Test
  fun launcherAndDeepLinkOpenMainActivityRunningMainUnderMainApplication() {
    val manifest = app.assets.openXmlResourceParser("AndroidManifest.xml")
    // Walks the binary XML until the current tag is application, so that its android:name
    // attribute can be read.
    while (manifest.name != "application") manifest.next()
    assertEquals(".MainApplication", manifest.getAttributeValue("http://schemas.android.com/apk/res/android", "name"))
    assertEquals(MainActivity::class.java.name, resolve(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
    // The deep link has a scheme and query but no host, and it must still resolve to MainActivity.
    assertEquals(MainActivity::class.java.name, resolve(Intent(Intent.ACTION_VIEW, Uri.parse("taxagentic://?sessionId=s1"))))
    val delegate = Robolectric.buildActivity(MainActivity::class.java).get().reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
  }

  @Test
  fun themesAndIconsResolveToTheCompiledResources() {
    val activity = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
    assertEquals(R.style.Theme_App_SplashScreen, activity.theme)
    val theme = app.resources.newTheme().apply { applyStyle(activity.theme, true) }
    // The splash theme must name AppTheme as postSplashScreenTheme, the theme applied once the
    // splash screen ends.
    val attrs = theme.obtainStyledAttributes(intArrayOf(androidx.core.splashscreen.R.attr.postSplashScreenTheme))
    assertEquals(R.style.AppTheme, attrs.getResourceId(0, 0))
    attrs.recycle()
    val appTheme = app.resources.newTheme().apply { applyStyle(R.style.AppTheme, true) }
    val primary = appTheme.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorPrimary))
    assertEquals(app.getColor(R.color.colorPrimary), primary.getColor(0, 0))
    primary.recycle()
    assertEquals("notification_icon", app.resources.getResourceEntryName(R.drawable.notification_icon))
    assertEquals("ic_launcher", app.resources.getResourceEntryName(R.mipmap.ic_launcher))
  }

  @Test
  fun backPressKeepsTheTaskRootOnAndroid11AndFinishesItOnNewer() {
    // At API 30 (Android 11) the default back press must leave the root activity running. At the
    // run's own SDK level it must finish it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val old = Robolectric.buildActivity(MainActivity::class.java).get()
    old.invokeDefaultOnBackPressed()
    assertFalse(old.isFinishing)

    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    val current = Robolectric.buildActivity(MainActivity::class.java).get()
    current.invokeDefaultOnBackPressed()
    assertTrue(current.isFinishing)
  }
}
