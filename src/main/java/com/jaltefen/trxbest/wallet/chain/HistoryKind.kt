package com.jaltefen.trxbest.wallet.chain

/** 交易种类。 */
enum class HistoryKind { TRANSFER, REWARD, UNSTAKE, CONTRACT }
