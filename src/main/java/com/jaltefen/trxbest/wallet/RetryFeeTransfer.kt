/*
 * Retries a fee-pay transfer by id; throws when feePay is null.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONObject

suspend fun SendService.retryFeeTransfer(
    id: String,
    onProgress: (TransferExecutionStage) -> Unit = {},
    sign: suspend (JSONObject) -> JSONObject,
): PendingTransfer = requireNotNull(feePay).retry(id, onProgress, sign)
