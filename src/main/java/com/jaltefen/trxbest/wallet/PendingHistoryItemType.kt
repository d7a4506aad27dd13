/*
 * Gives every pending index a null content type; an out-of-range index still throws.
 */
package com.jaltefen.trxbest.wallet

class PendingHistoryItemType(
    private val items: List<PendingTransfer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
