package com.jaltefen.trxbest.wallet

/**
 * Every pending transfer gets a null content type; an index outside items throws.
 */
class HistoryItemType2(
    private val items: List<PendingTransfer>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
