/*
 * Computes a lazy-list key by passing an index and the history record at it to key.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

private class TransactionItemKey13(
    private val key: (Int,Any)->Any,
    private val items: List<ChainHistoryRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
