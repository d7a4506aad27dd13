/*
 * Gives every index a null content type; an out-of-range index still throws on the lookup.
 */
package com.jaltefen.trxbest.wallet

private class FailedTransactionItemType(
    private val items: List<PendingTransfer>
) : (Int) -> PendingTransfer? {
    override fun invoke(index: Int): PendingTransfer? {
        // No content type; the item is only looked up.
        items[index]
        return null
    }
}
