/*
 * Turns a key function that takes an index and a transfer into an index-only key lookup over the
 * items list.
 */
package com.jaltefen.trxbest.wallet

internal class HistoryRentalKeyLambda(
    private val key: (Int, PendingTransfer) -> Any,
    private val items: List<PendingTransfer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
