package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

/** Merges verified and indexed records, keeping the first of each key, symbol and direction, newest first. */
fun mergePushHistory(
    indexed: List<ChainHistoryRecord>,
    verified: List<ChainHistoryRecord>,
): List<ChainHistoryRecord> = (verified + indexed)
    .distinctBy { Triple(it.recordKey, it.symbol, it.direction) }
    .sortedByDescending { it.timestampMs }
