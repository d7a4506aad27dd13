/*
 * Suspends the caller until the gate's check returns, and any exception thrown by check propagates
 * to the caller.
 */
package com.jaltefen.trxbest.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// 版本检查在 IO 线程上执行，且可被协程取消中断。
internal suspend fun checkVersionGateOnIo(gate: VersionGate) {
    runInterruptible(Dispatchers.IO) {
        gate.check(true)
    }
}
