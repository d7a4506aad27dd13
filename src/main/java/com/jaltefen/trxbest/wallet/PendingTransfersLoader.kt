package com.jaltefen.trxbest.wallet

/** Loads the transfer journal. */
class PendingTransfersLoader(private val journal: TransferJournal) {
    /** Returns all stored transfer records from the journal. */
    fun load(): List<PendingTransfer> = journal.all()
}
