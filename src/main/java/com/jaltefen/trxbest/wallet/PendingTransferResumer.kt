package com.jaltefen.trxbest.wallet

/**
 * [SendService.resume] adapted to the `suspend (String) -> Unit` shape.
 * A null service is a no-op.
 */
private class PendingTransferResumer(
    private val service: SendService?,
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // Always passes true as the second argument to resume.
        service?.resume(id, true)
    }
}
