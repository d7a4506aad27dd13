/*
 * Pairs a recipient address with its amount in raw integer units.
 */
package com.jaltefen.trxbest.wallet

data class BatchEntry(val address: String, val amountRaw: Long)
