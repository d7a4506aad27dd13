package com.jaltefen.trxbest.wallet

/**
 * Key for a pending row; an index outside items throws before key runs.
 */
class HistoryItemKey1(
    private val key: (Int, Any) -> Any,
    private val items: List<PendingTransfer>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
