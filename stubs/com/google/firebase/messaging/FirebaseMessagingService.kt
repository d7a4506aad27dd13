// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase is an outside
// service): a Service whose callbacks the host calls to hand a new token or deliver a message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
}
