/*
 * Turns a two-argument key function into a per-index key, passing each index with its
 * chain-history record.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

class ChainHistoryItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ChainHistoryRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
