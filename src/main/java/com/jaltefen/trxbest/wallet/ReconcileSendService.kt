/*
 * Gates a suspending reconcile call on lock state and wallet selection; a skipped call is not
 * deferred.
 */
package com.jaltefen.trxbest.wallet

// 锁屏显示期间不执行 reconcile；仅在解锁且存在当前钱包时执行。
internal suspend fun reconcileSendService(
    showLock: Boolean,
    current: WalletMetadata?,
    service: SendService
) {
    if (!showLock && current != null) {
        service.reconcile()
    }
}
