/*
 * Cancels a transfer by id through the send service, doing nothing when the service is null.
 */
package com.jaltefen.trxbest.wallet

internal class HistoryTransactionCancelAction(
    private val service: SendService?,
) : (String) -> Unit {
    override fun invoke(id: String) {
        service?.cancel(id)
    }
}
