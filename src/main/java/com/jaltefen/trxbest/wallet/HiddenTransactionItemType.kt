/*
 * Gives every index a null content type, yet still reads the history record, so an out-of-range
 * index throws.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

private class HiddenTransactionItemType(
    private val items: List<ChainHistoryRecord>
) : (Int) -> ChainHistoryRecord? {
    override fun invoke(index: Int): ChainHistoryRecord? {
        // No content type; the item is only looked up.
        items[index]
        return null
    }
}
