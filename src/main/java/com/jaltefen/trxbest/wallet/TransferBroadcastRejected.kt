/*
 * Exception for a transaction the chain rejected, with an overridable default message.
 */
package com.jaltefen.trxbest.wallet

class TransferBroadcastRejected(message: String = "链上拒绝交易") : Exception(message)
