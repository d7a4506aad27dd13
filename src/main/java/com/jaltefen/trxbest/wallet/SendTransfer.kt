/*
 * Sends a transfer signed for the given wallet after checking the network. With a fee-pay quote it
 * runs the quoted order inside order recovery; otherwise it runs the regular send and then
 * recovers unknown broadcasts whether the send succeeds or throws.
 */
package com.jaltefen.trxbest.wallet

internal suspend fun sendTransfer(
    service: SendService,
    network: String,
    walletId: String,
    feeQuote: FeePayQuote?,
    token: String,
    provider: EnergyProvider?,
    promoOffer: PromoOffer?,
    approvedEstimate: TransferEstimate?,
    recipient: String,
    amount: String,
    onProgress: (TransferExecutionStage) -> Unit
): PendingTransfer {
    service.requireNetwork(network)
    val (sender, sign) = service.signer(walletId)
    return if (feeQuote != null) {
        // The fee-pay path is accepted only for USDT with no provider or promo offer, and only
        // when the approved estimate says a rental is needed; anything else throws
        // IllegalArgumentException.
        require(
            token == "USDT" &&
            provider == null &&
            promoOffer == null &&
            approvedEstimate?.needsRental == true
        )
        service.withOrderRecovery {
            service.feePay!!.send(
                quote = feeQuote,
                sender = sender,
                recipient = recipient,
                amount = amount,
                sign = sign,
                onProgress = onProgress
            )
        }
    } else try {
        service.execution.send(
            sender, recipient, amount, token, provider, approvedEstimate, onProgress, promoOffer,
            sign
        )
    } catch (error: Throwable) {
        // Recovery runs before the rethrow, so the caller still receives the original error.
        service.recoverUnknownBroadcasts()
        throw error
    }.also { service.recoverUnknownBroadcasts() }
}
