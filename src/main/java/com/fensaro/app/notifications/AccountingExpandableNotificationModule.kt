/*
 * Posts notifications that track one background task per caller-supplied task id. JavaScript calls
 * setupChannel to register the high-importance channel, then calls showProgress repeatedly while
 * work runs. It finishes with showCompleted or showFailed, which replace the progress entry with a
 * dismissible notification that opens MainActivity through a deep link. Every method turns the
 * task id into the notification id through toNotificationId, so all calls for one taskId update or
 * cancel the same entry. On Android 8 and later the channel has to exist before posting, so
 * setupChannel is expected to run first.
 */
package com.fensaro.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.fensaro.app.MainActivity
import com.fensaro.app.R
import kotlin.math.abs

class AccountingExpandableNotificationModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AccountingExpandableNotificationModule"

    /**
     * Application context taken at construction and used for the notification builders, the system
     * service lookup and the PendingIntent.
     */
    private val appContext: Context = reactApplicationContext

    @ReactMethod
    fun setupChannel() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel id only refreshes its name and description; the
        // importance set on first creation is kept.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESC
            enableVibration(true)
            enableLights(true)
        }
        manager.createNotificationChannel(channel)
    }

    @ReactMethod
    fun showProgress(taskId: String, title: String, text: String, progress: Int) {
        // Ongoing plus only-alert-once lets repeated calls with the same taskId move the bar
        // without sounding again; progress is clamped, so 150 shows as 100 and -5 as 0.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress.coerceIn(0, 100), false)
            .build()

        NotificationManagerCompat.from(appContext).notify(toNotificationId(taskId), notification)
    }

    @ReactMethod
    fun showCompleted(taskId: String, title: String, text: String, bigText: String?) {
        // For example, text "Done" with bigText "3 items" expands to "Done\n\n3 items", while a
        // null or whitespace-only bigText expands to just "Done"; the collapsed view always shows
        // text alone.
        val expandedText = if (bigText.isNullOrBlank()) text else "$text\n\n$bigText"
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expandedText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(createAccountingDeepLinkPendingIntent())
            .build()

        // Posting under the same id as showProgress replaces the ongoing progress entry with this
        // dismissible one.
        NotificationManagerCompat.from(appContext).notify(toNotificationId(taskId), notification)
    }

    @ReactMethod
    fun showFailed(taskId: String, title: String, text: String, bigText: String?) {
        val expandedText = if (bigText.isNullOrBlank()) text else "$text\n\n$bigText"
        // Built exactly like showCompleted, so only the caller's title and text tell a failure
        // apart.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expandedText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(createAccountingDeepLinkPendingIntent())
            .build()

        NotificationManagerCompat.from(appContext).notify(toNotificationId(taskId), notification)
    }

    @ReactMethod
    fun cancel(taskId: String) {
        NotificationManagerCompat.from(appContext).cancel(toNotificationId(taskId))
    }

    private fun createAccountingDeepLinkPendingIntent(): PendingIntent {
        val deepLinkUri = Uri.parse("taxagentic://accounting?focus=latest")
        // Explicit MainActivity component with a VIEW URI; SINGLE_TOP and CLEAR_TOP let an
        // existing instance receive the link instead of stacking a new one.
        val deepLinkIntent = Intent(Intent.ACTION_VIEW, deepLinkUri, appContext, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // All completed and failed notifications share this fixed request code and identical
        // intent, so they resolve to one PendingIntent; FLAG_IMMUTABLE is required when targeting
        // Android 12 and later.
        return PendingIntent.getActivity(
            appContext,
            2001,
            deepLinkIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun toNotificationId(value: String): Int {
        // The absolute value of the string hash becomes the id, so the same taskId always maps to
        // the same notification.
        return abs(value.hashCode())
    }

    companion object {
        /**
         * Shared by setupChannel and every builder; changing it would post to a new channel with
         * default user settings.
         */
        private const val CHANNEL_ID = "accounting-completion"
        private const val CHANNEL_NAME = "智能记账通知"
        private const val CHANNEL_DESC = "智能记账后台处理完成通知"
    }
}
