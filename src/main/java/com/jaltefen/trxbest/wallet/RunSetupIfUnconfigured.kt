/*
 * Tries to resume PIN setup while locked, passing the gate's current PIN status to the foreground
 * lock.
 */
package com.jaltefen.trxbest.wallet

// 锁屏显示时，若 PIN 尚未配置则恢复配置流程；恢复成功后通知锁屏状态变为 false。
internal suspend fun runSetupIfUnconfigured(
    showLock: Boolean,
    lock: ForegroundLock,
    gate: PinGate,
    onLockChanged: (Boolean) -> Unit
) {
    if (showLock && lock.resumeSetupIfUnconfigured(gate.isSet(), gate.isCreatingPin())) {
        onLockChanged(false)
    }
}
