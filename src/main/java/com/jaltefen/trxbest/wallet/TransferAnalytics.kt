/*
 * Maps transfer details and errors to analytics tags for token, energy funding, failing stage and
 * failure reason, matching some errors by exact message text.
 */
package com.jaltefen.trxbest.wallet

fun transferAnalyticsToken(token: String) = AnalyticsValue.tag(when (token) {
    "TRX" -> AnalyticsTag.TRX
    "USDT" -> AnalyticsTag.USDT
    else -> AnalyticsTag.OTHER
})

/**
 * OWN whenever no rental is needed; otherwise a non-null provider gives RENT and null gives BURN.
 */
fun transferAnalyticsFunding(provider: EnergyProvider?, needsRental: Boolean) =
    AnalyticsValue.tag(if (!needsRental) AnalyticsTag.OWN else if (provider != null) AnalyticsTag.RENT else AnalyticsTag.BURN)

/**
 * Any other stage, null included, is tagged BROADCAST.
 */
fun transferAnalyticsStage(stage: TransferExecutionStage?) =
    AnalyticsValue.tag(if (stage == TransferExecutionStage.PAYING_RENTAL || stage == TransferExecutionStage.WAITING_FOR_ENERGY) {
        AnalyticsTag.RENTAL
    } else {
        AnalyticsTag.BROADCAST
    })

fun transferAnalyticsReason(error: Throwable) = when (error.message) {
    "能量未到账，请联系供应商客服" -> AnalyticsValue.tag(AnalyticsTag.RENTAL_TIMEOUT)
    "租赁能量已过期" -> AnalyticsValue.tag(AnalyticsTag.ENERGY_EXPIRED)
    else -> AnalyticsValue.failureReason(error)
}

/**
 * Checks run top-down, so the exception type wins over any message; a null message ends at OTHER.
 */
fun batchParseAnalyticsReason(error: Throwable) = AnalyticsValue.tag(when {
    error is BatchAmountPrecisionException -> AnalyticsTag.TOO_MANY_DECIMALS
    error.message?.endsWith("行地址无效") == true -> AnalyticsTag.INVALID_ADDRESS
    error.message?.endsWith("行金额无效") == true -> AnalyticsTag.INVALID_AMOUNT
    error.message?.endsWith("行地址重复") == true -> AnalyticsTag.DUPLICATE_ADDRESS
    error.message == "每批最多 20 笔" -> AnalyticsTag.TOO_MANY_ENTRIES
    else -> AnalyticsTag.OTHER
})
