package com.jaltefen.trxbest.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Cancelling the caller interrupts the thread blocked in check().
 */
internal suspend fun checkVersion(versionGate: VersionGate) {
    // The gate's check blocks, so it runs on the IO dispatcher.
    runInterruptible(Dispatchers.IO) {
        versionGate.check()
    }
}
