/*
 * Loads and saves the whole list of pending transfers as one unit.
 */
package com.jaltefen.trxbest.wallet

interface TransferJournalStore {
    fun load(): List<PendingTransfer>
    fun save(records: List<PendingTransfer>)
}
