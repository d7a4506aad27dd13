/*
 * Gives every hidden-record index a null content type; the list lookup still throws when the index
 * is out of range.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

class HiddenHistoryItemType(
    private val items: List<ChainHistoryRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
