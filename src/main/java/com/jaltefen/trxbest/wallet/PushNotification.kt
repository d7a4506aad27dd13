/*
 * Turns an incoming Firebase message into a system notification on the wallet_receipts channel.
 * show first checks permitted. It then chooses a localized body from the message's loc_key and
 * loc_args, or a generic text when the stored hideAmount setting is on. It builds a tap intent
 * that carries every data entry, makes sure the channel exists, and posts the notification tagged
 * by event id.
 */
package com.jaltefen.trxbest.wallet

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray

object PushNotification {
    const val CHANNEL = "wallet_receipts"

    /**
     * Creating a channel whose id already exists does not reset the importance the user chose, so
     * show can call this before every post.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.receive_notifications),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        manager.createNotificationChannel(channel)
    }

    /**
     * Three checks must all pass: the POST_NOTIFICATIONS grant (checked only from API 33), the
     * app-wide notifications switch, and the channel not being set to none. A channel that does
     * not exist yet gives null importance, which counts as allowed.
     */
    fun permitted(context: Context): Boolean {
        val notifications = Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return notifications &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            context.getSystemService(NotificationManager::class.java)!!
                .getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun show(context: Context, message: RemoteMessage) {
        if (!permitted(context)) return
        val settings = PushRuntime.state(context)
        // With hideAmount on, the key is forced to push_received_hidden. An unknown or missing key
        // also ends up in the else branch, which uses the same generic string.
        val key = if (settings.hideAmount) "push_received_hidden" else message.data["loc_key"] ?: message.notification?.bodyLocalizationKey
        val resource = when (key) {
            "push_contract_body" -> R.string.push_contract_body
            "push_reward_body" -> R.string.push_reward_body
            "push_unstake_body" -> R.string.push_unstake_body
            "push_received_body" -> R.string.push_received_body
            else -> R.string.push_received_hidden
        }
        // For loc_args ["5","TRX"] this gives an array of two strings. Malformed JSON or a missing
        // entry gives an empty array instead of an exception.
        val args = runCatching {
            val values = JSONArray(message.data["loc_args"] ?: "[]")
            Array(values.length()) { values.getString(it) }
        }.getOrDefault(emptyArray())
        val body = if (message.data["test"] == "true" && message.data["body"] != null && !settings.hideAmount) {
            message.data.getValue("body")
        } else {
            // If the format string needs more arguments than were supplied, getString throws and
            // the generic hidden text is used instead.
            runCatching { context.getString(resource, *args) }.getOrElse { context.getString(R.string.push_received_hidden) }
        }
        // This id is both the notification tag and the receipt URI path, so a second message with
        // the same event_id replaces the earlier notification.
        val id = message.data["event_id"] ?: message.messageId ?: "receipt-test"
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Intents with different data URIs are not equal, so each receipt gets its own
            // PendingIntent even though the request code is always 0.
            data = Uri.parse("trxbest://receipt/${Uri.encode(id)}")
            message.data.forEach { putExtra(it.key, it.value) }
        }
        val pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        createChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_receipt_notification)
            .setContentTitle("TRXBest")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // This repeats the permission part of permitted immediately before notify is called.
        if (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            context.getSystemService(NotificationManager::class.java)!!.notify(id, 0, notification)
        }
    }
}
