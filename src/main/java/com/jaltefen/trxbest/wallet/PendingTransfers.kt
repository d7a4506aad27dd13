/*
 * Suspends and returns the list from the journal's all() call unchanged.
 */
package com.jaltefen.trxbest.wallet

suspend fun pendingTransfers(journal: TransferJournal): List<PendingTransfer> = journal.all()
