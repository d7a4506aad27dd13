/*
 * Defines an IllegalArgumentException subtype whose message is always batch_quote_changed.
 */
package com.jaltefen.trxbest.wallet

class BatchQuoteChanged : IllegalArgumentException("batch_quote_changed")
