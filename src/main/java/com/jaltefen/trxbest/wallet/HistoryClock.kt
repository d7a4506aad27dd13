/*
 * Supplies the current wall-clock time in epoch milliseconds as a no-argument callable.
 */
package com.jaltefen.trxbest.wallet

private object HistoryClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
