/*
 * Gives every index a null content type.
 */
package com.jaltefen.trxbest.wallet

internal class HistoryRentalContentTypeLambda(
    private val items: List<PendingTransfer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws instead of returning null.
        items[index]
        return null
    }
}
