/*
 * Holds an account's activation flag and its TRX and USDT balances.
 */
package com.jaltefen.trxbest.wallet.chain

import java.math.BigDecimal

data class AccountSnapshot(
    val activated: Boolean,
    val trx: BigDecimal,
    val usdt: BigDecimal
)
