/*
 * Holds one transfer entry from chain history; recordKey adds keySuffix after '#', so records
 * sharing a txID get different keys when their suffixes differ.
 */
package com.jaltefen.trxbest.wallet.chain

import java.math.BigDecimal

data class ChainHistoryRecord(
    val txID: String,
    val symbol: String,
    val amount: BigDecimal,
    val direction: HistoryDirection,
    val from: String,
    val to: String,
    val timestampMs: Long,
    val kind: HistoryKind = HistoryKind.TRANSFER,
    val keySuffix: String = "",
) {
    val recordKey: String get() = if (keySuffix.isEmpty()) txID else "$txID#$keySuffix"
}
