/*
 * Holds a list of chain history records together with the time they were fetched.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

data class CachedHistory(val records: List<ChainHistoryRecord>, val fetchedAt: Long)
