/*
 * Signals that the chain refused the transaction, using a fixed message.
 */
package com.jaltefen.trxbest.wallet.chain

class BroadcastRejectedException : Exception("链上拒绝交易")
