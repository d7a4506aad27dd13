/*
 * Holds one fee line of a quote: its kind and its USDT cost.
 */
package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

data class FeePayItem(val kind: String, val usdt: BigDecimal)
