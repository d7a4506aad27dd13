/*
 * Thin suspend wrapper that pauses a transfer flow with a coroutine delay.
 */
package com.jaltefen.trxbest.wallet

import kotlinx.coroutines.delay

internal suspend fun delayTransfer(millis: Long) = delay(millis)
