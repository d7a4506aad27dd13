/*
 * Value holder for one transfer: recipient, amount and token, each kept as text.
 */
package com.jaltefen.trxbest.wallet

data class SingleTransferDraft(val recipient: String, val amount: String, val token: String)
