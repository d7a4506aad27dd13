/*
 * Gives every rental item a null content type; the indexing only bounds-checks index.
 */
package com.jaltefen.trxbest.wallet

private class RentalItemContentTypeLambda(
    private val items: List<PendingTransfer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
