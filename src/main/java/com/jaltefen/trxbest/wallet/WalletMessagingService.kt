/*
 * Firebase messaging entry point that hands new tokens to PushRuntime and shows incoming messages
 * as notifications.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class WalletMessagingService : FirebaseMessagingService() {
    /**
     * Resources come from the application context.
     */
    override fun getResources(): Resources = applicationContext.resources

    override fun onNewToken(token: String) {
        PushRuntime.tokenUpdated(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages are dropped without being shown while push state is disabled.
        if (!PushRuntime.state(this).enabled) return
        PushNotification.show(applicationContext, message)
    }
}
