/*
 * Wraps the underlying cause when the broadcast outcome cannot be known.
 */
package com.jaltefen.trxbest.wallet.chain

class BroadcastUnknownException(cause: Throwable) : Exception("广播状态未知，不可重复发送", cause)
