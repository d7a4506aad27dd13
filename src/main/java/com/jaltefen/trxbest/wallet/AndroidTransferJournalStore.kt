/*
 * Keeps the transfer journal as TransferJournalCodec's JSON array string in private
 * SharedPreferences. save uses commit and throws IllegalStateException when the write fails.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context

internal class AndroidTransferJournalStore(context: Context) : TransferJournalStore {

    private val prefs = context.getSharedPreferences("transfer_journal", Context.MODE_PRIVATE)

    override fun load(): List<PendingTransfer> = TransferJournalCodec.decode(prefs.getString("records", "[]")!!)

    override fun save(records: List<PendingTransfer>) {
        check(prefs.edit().putString("records", TransferJournalCodec.encode(records)).commit())
    }
}
