package com.jaltefen.trxbest.wallet

/** Cancels a pending transfer by id through the optional [SendService]. */
private class CancelPendingTransfer(
    private val service: SendService?,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // With no service, the id is dropped and nothing is cancelled.
        service?.cancel(id)
    }
}
