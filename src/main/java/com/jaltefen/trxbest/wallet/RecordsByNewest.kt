/*
 * Orders chain history records newest first by swapping the operands to compareValues, so a larger
 * timestamp sorts earlier and equal timestamps compare as zero.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

import java.util.Comparator

private class RecordsByNewest : Comparator<ChainHistoryRecord> {
    override fun compare(
        first: ChainHistoryRecord,
        second: ChainHistoryRecord,
    ): Int = compareValues(second.timestampMs, first.timestampMs)
}
