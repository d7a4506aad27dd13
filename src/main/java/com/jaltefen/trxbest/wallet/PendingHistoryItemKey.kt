/*
 * Turns a two-argument key function into a per-index key over pending transfers.
 */
package com.jaltefen.trxbest.wallet

class PendingHistoryItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<PendingTransfer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
