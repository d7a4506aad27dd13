package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.pm.ApplicationInfo

/** Tells a debuggable (debug) build from a release build by the installed app's flags. */
object BuildTypeDetector {
    fun isDebugBuild(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
