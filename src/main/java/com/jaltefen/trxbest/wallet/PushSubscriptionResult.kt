/*
 * Result of a push subscription call: service network, capacity flag and rejected count.
 */
package com.jaltefen.trxbest.wallet

data class PushSubscriptionResult(
  val serviceNetwork: String?,
  val capacity: Boolean,
  val rejected: Int
)
