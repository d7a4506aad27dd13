/*
 * Turns a two-argument key function into a per-index key by passing it the index and the pending
 * transfer at that index.
 */
package com.jaltefen.trxbest.wallet

private class PendingItemKey(
    private val key: (Int, PendingTransfer) -> Any,
    private val items: List<PendingTransfer>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
