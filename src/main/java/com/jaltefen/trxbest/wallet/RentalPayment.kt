/*
 * Holds a rental payment's txID, amount in sun and acceptance flag.
 */
package com.jaltefen.trxbest.wallet

data class RentalPayment(
  val txID: String,
  val amountSun: Long,
  val accepted: Boolean = false
)
