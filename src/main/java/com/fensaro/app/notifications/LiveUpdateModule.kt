/*
 * Shows a chat session's progress as a notification driven from JavaScript. startLiveNotification
 * and updateLiveNotification post an ongoing entry on the live channel, completeLiveNotification
 * or failLiveNotification replace it under the same id on another channel, and
 * cancelLiveNotification removes it. Each posting method calls ensureChannels first, so posting
 * works even if setupChannels was never called. All of them go through buildBaseNotification,
 * where notificationId ties a session to one notification id and one tap PendingIntent.
 * getNotificationCapability reports notification state to JavaScript and probes newer platform
 * APIs by reflection.
 */
package com.fensaro.app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.fensaro.app.R
import java.lang.reflect.Field

class LiveUpdateModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LiveUpdateModule"

  @ReactMethod
  fun setupChannels() {
    ensureChannels()
  }

  @ReactMethod
  fun startLiveNotification(sessionId: String, title: String, text: String, stage: String?) {
    ensureChannels()
    // A null stage falls back to "started", and the null progress yields an indeterminate bar.
    notifyLive(sessionId, title, text, stage ?: "started", true, null)
  }

  @ReactMethod
  fun updateLiveNotification(sessionId: String, stage: String, text: String, progress: Int?) {
    ensureChannels()
    // The title is fixed here, so any title passed to startLiveNotification is replaced on the
    // first update.
    notifyLive(sessionId, "税务助手", text, stage, true, progress)
  }

  @ReactMethod
  fun completeLiveNotification(sessionId: String, text: String) {
    ensureChannels()
    // Uses the completion channel and skips requestPromotedOngoing; the same id overwrites the
    // live entry, which then becomes swipeable.
    val builder = buildBaseNotification(CHANNEL_COMPLETE, sessionId, "税务助手", text, "completed", false)
      .setAutoCancel(true)
      .setOngoing(false)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    NotificationManagerCompat.from(reactContext).notify(notificationId(sessionId), builder.build())
  }

  @ReactMethod
  fun failLiveNotification(sessionId: String, text: String) {
    ensureChannels()
    // Same shape as completion, but on the fallback channel with the error category.
    val builder = buildBaseNotification(CHANNEL_FALLBACK, sessionId, "税务助手", text, "failed", false)
      .setAutoCancel(true)
      .setOngoing(false)
      .setCategory(NotificationCompat.CATEGORY_ERROR)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    NotificationManagerCompat.from(reactContext).notify(notificationId(sessionId), builder.build())
  }

  @ReactMethod
  fun cancelLiveNotification(sessionId: String) {
    NotificationManagerCompat.from(reactContext).cancel(notificationId(sessionId))
  }

  @ReactMethod
  fun getNotificationCapability(promise: Promise) {
    // Any exception from channel creation or map building turns into a rejection; on success the
    // map has exactly three keys.
    try {
      ensureChannels()
      val result: WritableMap = Arguments.createMap()
      result.putString("manufacturer", Build.MANUFACTURER ?: "")
      result.putBoolean(
        "notificationsEnabled",
        NotificationManagerCompat.from(reactContext).areNotificationsEnabled()
      )
      result.putBoolean("promotedCapable", canPostPromotedNotifications())
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("NOTIFICATION_CAPABILITY_ERROR", error)
    }
  }

  @ReactMethod
  fun openNotificationSettings() {
    // Opens this app's own notification settings page; NEW_TASK is needed because the start comes
    // from a non-Activity context.
    val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    reactContext.startActivity(intent)
  }

  private fun notifyLive(sessionId: String, title: String, text: String, stage: String, ongoing: Boolean, progress: Int?) {
    val builder = buildBaseNotification(CHANNEL_LIVE, sessionId, title, text, stage, ongoing)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)

    // A value inside 0..100 gives a determinate bar, for example 42 shows 42 of 100; null, -1 or
    // 101 fall to the indeterminate form instead of being clamped.
    if (progress != null && progress in 0..100) {
      builder.setProgress(100, progress, false)
    } else {
      builder.setProgress(0, 0, true)
    }

    // Runs before build() so the promotion request is inside the posted notification's extras.
    requestPromotedOngoing(builder)
    NotificationManagerCompat.from(reactContext).notify(notificationId(sessionId), builder.build())
  }

  private fun buildBaseNotification(
    channelId: String,
    sessionId: String,
    title: String,
    text: String,
    stage: String,
    ongoing: Boolean
  ): NotificationCompat.Builder {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("taxagentic://?sessionId=$sessionId")).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Using the session's notification id as the request code gives each session its own
    // PendingIntent; repeat calls for the same session refresh its extras through
    // FLAG_UPDATE_CURRENT.
    val pendingIntent = PendingIntent.getActivity(
      reactContext,
      notificationId(sessionId),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Public visibility shows full content on the lock screen, and auto-cancel is always the
    // inverse of ongoing.
    return NotificationCompat.Builder(reactContext, channelId)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setSubText(stageToText(stage))
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(pendingIntent)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(ongoing)
      .setAutoCancel(!ongoing)
  }

  private fun stageToText(stage: String): String {
    // Known stage keys map to display labels; any other stage string is shown unchanged as the
    // subtext.
    return when (stage) {
      "started" -> "开始"
      "thinking" -> "思考中"
      "tool_calling" -> "调用工具中"
      "answering" -> "回复中"
      "completed" -> "完成"
      "failed" -> "失败"
      else -> stage
    }
  }

  /**
   * The prefix keeps these ids apart from raw session-id hashes; a negative hash is still a valid
   * id.
   */
  private fun notificationId(sessionId: String): Int = ("chat-live-$sessionId").hashCode()

  private fun ensureChannels() {
    // Channels exist only from API 26; below that nothing is created and builders ignore the
    // channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Lowercasing makes the manufacturer substring checks case-insensitive; matching devices get a
    // high-importance live channel and all others get default importance.
    val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
    val liveImportance = when {
      manufacturer.contains("xiaomi") -> NotificationManager.IMPORTANCE_HIGH
      manufacturer.contains("oppo") -> NotificationManager.IMPORTANCE_HIGH
      manufacturer.contains("vivo") -> NotificationManager.IMPORTANCE_HIGH
      manufacturer.contains("redmi") -> NotificationManager.IMPORTANCE_HIGH
      manufacturer.contains("realme") -> NotificationManager.IMPORTANCE_HIGH
      else -> NotificationManager.IMPORTANCE_DEFAULT
    }

    val live = NotificationChannel(
      CHANNEL_LIVE,
      "实时对话进度",
      liveImportance
    ).apply {
      description = "展示开始、思考、调用工具、回复、完成等实时阶段更新"
      setShowBadge(true)
      enableVibration(true)
      enableLights(true)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    val complete = NotificationChannel(
      CHANNEL_COMPLETE,
      "对话完成提醒",
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "后台对话完成后的提醒"
      setShowBadge(true)
    }

    val fallback = NotificationChannel(
      CHANNEL_FALLBACK,
      "对话异常提醒",
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "后台对话失败或被停止后的提醒"
      setShowBadge(true)
    }

    // Creation is repeated on every post; existing channels keep their first importance and any
    // user-changed settings.
    notificationManager.createNotificationChannel(live)
    notificationManager.createNotificationChannel(complete)
    notificationManager.createNotificationChannel(fallback)
  }

  private fun requestPromotedOngoing(builder: NotificationCompat.Builder) {
    try {
      // The method is looked up at runtime so this works with library versions that lack it; any
      // failure is swallowed.
      val method = NotificationCompat.Builder::class.java.getMethod(
        "setRequestPromotedOngoing",
        Boolean::class.javaPrimitiveType
      )
      method.invoke(builder, true)
    } catch (_: Throwable) {
      // ignore when API unavailable
    }

    try {
      // Independently writes the platform extra key read from the static field, so the request can
      // still be set if the builder method is missing.
      val keyField: Field = Notification::class.java.getField("EXTRA_REQUEST_PROMOTED_ONGOING")
      val key = keyField.get(null) as String
      builder.extras.putBoolean(key, true)
    } catch (_: Throwable) {
      // ignore when API unavailable
    }
  }

  private fun canPostPromotedNotifications(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false
    }

    // Returns false when the method is absent, throws, or returns a non-Boolean.
    return try {
      val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val method = NotificationManager::class.java.getMethod("canPostPromotedNotifications")
      val result = method.invoke(manager)
      result as? Boolean ?: false
    } catch (_: Throwable) {
      false
    }
  }

  companion object {
    /**
     * notifyLive posts to the live channel, completion to the complete channel, and failure to the
     * fallback channel.
     */
    private const val CHANNEL_LIVE = "chat-live"
    private const val CHANNEL_COMPLETE = "chat-complete"
    private const val CHANNEL_FALLBACK = "chat-fallback"
  }
}
