/*
 * Computes a lazy-list key by passing an index and the history record at it to key.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

private class HiddenTransactionItemKey(
    private val key: (Int,Any)->Any,
    private val items: List<ChainHistoryRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
