/*
 * Computes a lazy-list key from an index and the pending transfer at that index.
 */
package com.jaltefen.trxbest.wallet

private class FailedTransactionItemKey(
    private val key: (Int,Any)->Any,
    private val items: List<PendingTransfer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
