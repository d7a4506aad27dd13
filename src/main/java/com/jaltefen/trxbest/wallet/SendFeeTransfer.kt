/*
 * Sends a fee-pay transfer with the given quote and reports each stage to onProgress;
 * requireNotNull fails when feePay is null.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONObject

suspend fun SendService.sendFeeTransfer(
    sender: String,
    recipient: String,
    amount: String,
    quote: FeePayQuote,
    onProgress: (TransferExecutionStage) -> Unit = {},
    sign: suspend (JSONObject) -> JSONObject,
): PendingTransfer = requireNotNull(feePay).send(sender, recipient, amount, quote, onProgress, sign)
