package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

/**
 * Same keying as HistoryItemKey10, for the hidden-record list.
 */
class HistoryItemKey13(
    private val key: (Int, Any) -> Any,
    private val items: List<ChainHistoryRecord>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
