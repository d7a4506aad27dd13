/*
 * Counts the current wallet's journal transfers on the active network and combines them with the
 * caller's history. The result holds the history size, the number of unfinished transfers, whether
 * any history record is incoming and whether any transfer has been confirmed.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/** Derives dashboard guidance from local transfers and the caller's complete history. */
class DashboardGuidanceCalculator(
    private val journal: TransferJournal,
    private val records: List<ChainHistoryRecord>?,
    private val activeNetwork: TronNetwork,
    private val current: WalletMetadata,
) {
    /** Builds the dashboard guidance summary. */
    fun calculate(): DashboardGuidance {
        val wallet = current
        // Journal entries store the network as its lowercased enum name.
        val transfers = journal.all().filter { it.network == activeNetwork.name.lowercase() && it.sender == wallet.address }
        // The size is null when no history was supplied. The pending count includes every state
        // except CONFIRMED and FAILED.
        return DashboardGuidance(
            records?.size,
            transfers.count { it.state != TransferState.CONFIRMED && it.state != TransferState.FAILED },
            records?.any { it.direction == HistoryDirection.INCOMING } == true,
            transfers.any { it.state == TransferState.CONFIRMED },
        )
    }
}
