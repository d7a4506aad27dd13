// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase is an outside service): the
// data map, id and notification part of a delivered message.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val messageId: String? = null,
    val notification: Notification? = null,
) {
    class Notification(val bodyLocalizationKey: String?)
}
