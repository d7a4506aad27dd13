/*
 * Computes a lazy-list key by passing an index and its pending transfer to key.
 */
package com.jaltefen.trxbest.wallet

private class ConfirmedTransactionItemKey(
    private val key: (Int,Any)->Any,
    private val items: List<PendingTransfer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
