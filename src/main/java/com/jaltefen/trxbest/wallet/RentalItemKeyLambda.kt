/*
 * Builds a lazy-list key by passing the index and its PendingTransfer to key.
 */
package com.jaltefen.trxbest.wallet

private class RentalItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<PendingTransfer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
