/*
 * Wraps a clock skew monitor as a no-argument callback that dismisses it.
 */
package com.jaltefen.trxbest.wallet

// 关闭系统时间偏差提醒。
internal class DismissClockSkewMonitor(private val monitor: ClockSkewMonitor) : () -> Unit {
    override fun invoke() {
        monitor.dismiss()
    }
}
