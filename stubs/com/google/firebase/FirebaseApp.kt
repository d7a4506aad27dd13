// Stand-in for com.google.firebase.FirebaseApp (Firebase is an outside service): initializing
// records the application context that the messaging stand-in uses.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        @Volatile var instance: FirebaseApp? = null
            private set

        fun initializeApp(context: Context): FirebaseApp? =
            FirebaseApp(context.applicationContext).also { instance = it }
    }
}
