/*
 * Retries a transfer by id, with fee payments going to retryFee and all others to resume.
 */
package com.jaltefen.trxbest.wallet

internal suspend fun PendingTransfer.retry(service: SendService?, id: String) {
    if (isFeePay) {
        service?.retryFee(id)
    } else {
        service?.resume(id, true)
    }
}
