package com.jaltefen.trxbest.wallet

/**
 * Server operations for push sync: subscribe, register, and remove current or legacy
 * registrations.
 */
interface PushTransport {
  fun subscribe(record: PushRecord): PushSubscriptionResult
  fun register(record: PushRecord)
  fun unregisterLegacy(record: PushRecord)
  fun unregister(record: PushRecord)
}
