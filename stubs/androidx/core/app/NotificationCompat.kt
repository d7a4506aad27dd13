// Stand-in for androidx.core.app.NotificationCompat: the builder calls the app makes, handed on
// to the platform's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }

    class Builder(context: Context, channelId: String) {
        /**
         * Every call goes straight to Notification.Builder, which needs API 26, while the
         * library's builder also works below that.
         */
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun build(): Notification = builder.build()
    }
}
