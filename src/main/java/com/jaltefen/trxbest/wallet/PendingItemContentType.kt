/*
 * Gives pending rows a lazy-list content type of null for every index, after indexing the list.
 */
package com.jaltefen.trxbest.wallet

private class PendingItemContentType(
    private val items: List<PendingTransfer>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        items[index]

        return null
    }
}
