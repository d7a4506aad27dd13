package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

/**
 * Same keying as ChainHistoryItemKey, for the hidden-record list.
 */
class HiddenHistoryItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ChainHistoryRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
