// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase is an outside service).
// The token is the system property firebase.token when set, else one made once per install and
// kept in the app's private preferences; without an initialized FirebaseApp the token task fails.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    var isAutoInitEnabled = false

    val token: Task<String>
        get() = Task.of {
            val context = FirebaseApp.instance?.context ?: throw IllegalStateException("FirebaseApp is not initialized")
            System.getProperty("firebase.token") ?: run {
                val preferences = context.getSharedPreferences("firebase-messaging-stand-in", 0)
                preferences.getString("token", null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).commit() }
            }
        }

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance() = instance
    }
}
