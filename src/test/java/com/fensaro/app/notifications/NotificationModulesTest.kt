/*
 * Exercises the two notification modules through Robolectric's NotificationManager shadow and
 * inspects the Notification objects they post, not any UI. After each call the tests read the
 * single posted notification. That works only because a call with the same task or session id
 * replaces the earlier notification instead of adding one. The capability tests replace
 * Arguments.createMap with a static mock, so the result map can be read and a failure can be
 * injected.
 */
package com.fensaro.app.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.fensaro.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Calls the modules as React Native hands them to the app's JavaScript, through NotificationsPackage. */
@RunWith(RobolectricTestRunner::class)
class NotificationModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * associateBy keys each module by its name property. If two modules shared a name, only the last
   * would be kept.
   */
  private val modules = NotificationsPackage().createNativeModules(BridgeReactContext(app)).associateBy { it.name }
  private val accounting = modules["AccountingExpandableNotificationModule"] as AccountingExpandableNotificationModule
  private val live = modules["LiveUpdateModule"] as LiveUpdateModule
  private val manager = app.getSystemService(NotificationManager::class.java)!!

  /**
   * single() throws unless exactly one notification is posted, so every read also checks that
   * updates replaced the previous notification.
   */
  private fun posted() = shadowOf(manager).allNotifications.single()
  /**
   * Infix and binds tighter than !=, so this reads (flags and FLAG_ONGOING_EVENT) != 0.
   */
  private fun Notification.ongoing() = flags and Notification.FLAG_ONGOING_EVENT != 0
  private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
  /**
   * savedIntent is the Intent the PendingIntent was built from, which lets the tap target be
   * checked without sending it.
   */
  private fun Notification.tap() = shadowOf(contentIntent).savedIntent

  @Test
  fun accountingProgressIsReplacedByItsResultThenCancelled() {
    accounting.setupChannel()
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("accounting-completion").importance)

    // A progress of 150 is posted as 100, so showProgress clamps values above the top of the
    // range.
    accounting.showProgress("task-1", "记账", "处理中", 150)
    val progress = posted()
    assertEquals("accounting-completion", progress.channelId)
    assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS))
    assertTrue(progress.ongoing() && progress.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)

    accounting.showCompleted("task-1", "完成", "Done", "3 entries")
    val done = posted()
    // The message "Done" and the detail "3 entries" are joined by a blank line.
    assertEquals("Done\n\n3 entries", done.text(Notification.EXTRA_BIG_TEXT))
    assertFalse(done.ongoing())
    assertEquals(MainActivity::class.java.name, done.tap().component?.className)
    assertEquals("taxagentic://accounting?focus=latest", done.tap().dataString)

    // Cancelling by the task id removes the notification posted under that id.
    accounting.cancel("task-1")
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  @Test
  fun accountingFailureWithBlankDetailKeepsTextAndEachTaskHasItsOwnSlot() {
    accounting.showProgress("task-1", "记账", "处理中", 30)
    accounting.showProgress("task-2", "记账", "处理中", 50)
    // A detail of only whitespace counts as blank, so the big text is the message alone, with no
    // blank-line separator.
    accounting.showFailed("task-2", "失败", "Could not book", " ")
    val failed = shadowOf(manager).allNotifications.single { it.text(Notification.EXTRA_TITLE) == "失败" }
    assertEquals("Could not book", failed.text(Notification.EXTRA_BIG_TEXT))
    assertEquals("taxagentic://accounting?focus=latest", failed.tap().dataString)
    // task-1's progress survives task-2's failure, which shows that each task id has its own
    // notification slot.
    val first = shadowOf(manager).allNotifications.single { it !== failed }
    assertEquals(30, first.extras.getInt(Notification.EXTRA_PROGRESS))
  }

  @Test
  fun liveChatIsStartedUpdatedCompletedThenCancelled() {
    live.setupChannels()
    assertEquals(listOf("chat-complete", "chat-fallback", "chat-live"), manager.notificationChannels.map { it.id }.sorted())
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("chat-live").importance)

    // A null progress makes the bar indeterminate.
    live.startLiveNotification("s1", "Chat", "Hello", null)
    val started = posted()
    assertEquals("chat-live", started.channelId)
    assertEquals("开始", started.text(Notification.EXTRA_SUB_TEXT))
    assertTrue(started.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))

    // A known stage such as "thinking" is mapped to its own sub text. A progress of 40 is in
    // range, so the bar becomes determinate.
    live.updateLiveNotification("s1", "thinking", "Thinking", 40)
    val updated = posted()
    assertEquals("思考中", updated.text(Notification.EXTRA_SUB_TEXT))
    assertEquals(40, updated.extras.getInt(Notification.EXTRA_PROGRESS))
    assertFalse(updated.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    assertTrue(updated.ongoing())
    // The tap opens a deep link that carries the session id.
    assertEquals("taxagentic://?sessionId=s1", updated.tap().dataString)

    // Completion replaces the live notification in the same slot, moves it to the chat-complete
    // channel and drops the ongoing flag.
    live.completeLiveNotification("s1", "Answer ready")
    val completed = posted()
    assertEquals("chat-complete", completed.channelId)
    assertEquals("完成", completed.text(Notification.EXTRA_SUB_TEXT))
    assertFalse(completed.ongoing())

    live.cancelLiveNotification("s1")
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  @Test
  fun liveChatOutOfRangeProgressUnknownStageFailureAndManufacturerImportance() {
    // The manufacturer is set before the first post. updateLiveNotification then creates chat-live
    // itself with HIGH importance, where the default run gets DEFAULT.
    ShadowBuild.setManufacturer("Xiaomi")
    // 120 is out of range, so the bar turns indeterminate rather than being clamped as in
    // showProgress. The unknown stage "searching" is shown as given.
    live.updateLiveNotification("s2", "searching", "Looking", 120)
    val updated = posted()
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("chat-live").importance)
    assertEquals("searching", updated.text(Notification.EXTRA_SUB_TEXT))
    assertTrue(updated.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))

    // A failure moves the notification to the chat-fallback channel and drops the ongoing flag.
    live.failLiveNotification("s2", "Stopped")
    val failed = posted()
    assertEquals("chat-fallback", failed.channelId)
    assertEquals("失败", failed.text(Notification.EXTRA_SUB_TEXT))
    assertFalse(failed.ongoing())
  }

  @Test
  fun capabilityResolvesWithManufacturerPermissionAndPromotion() {
    shadowOf(manager).setNotificationsEnabled(false)
    val result = JavaOnlyMap()
    val promise = mock(Promise::class.java)
    // Arguments.createMap normally builds a map backed by React's native code. The mock hands back
    // a JavaOnlyMap the test can read, and it applies only inside use.
    mockStatic(Arguments::class.java).use {
      it.`when`<WritableMap> { Arguments.createMap() }.thenReturn(result)
      live.getNotificationCapability(promise)
    }
    verify(promise).resolve(result)
    assertEquals(android.os.Build.MANUFACTURER, result.getString("manufacturer"))
    assertFalse(result.getBoolean("notificationsEnabled"))
    assertFalse(result.getBoolean("promotedCapable"))
  }

  @Test
  fun capabilityRejectsWhenTheResultCannotBeBuilt() {
    val error = IllegalStateException("no map")
    val promise = mock(Promise::class.java)
    mockStatic(Arguments::class.java).use {
      // When building the result throws, the promise is rejected with the code
      // NOTIFICATION_CAPABILITY_ERROR and the same exception.
      it.`when`<WritableMap> { Arguments.createMap() }.thenThrow(error)
      live.getNotificationCapability(promise)
    }
    verify(promise).reject("NOTIFICATION_CAPABILITY_ERROR", error)
  }

  @Test
  fun settingsOpenThisAppsNotificationScreenInANewTask() {
    live.openNotificationSettings()
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
    assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
