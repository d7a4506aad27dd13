package com.jaltefen.trxbest.wallet.chain

/** 交易方向：转入本钱包 / 转出本钱包。 */
enum class HistoryDirection { INCOMING, OUTGOING }
