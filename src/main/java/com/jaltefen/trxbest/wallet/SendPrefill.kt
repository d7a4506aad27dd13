package com.jaltefen.trxbest.wallet

/** Address + amount pre-filled into the send panel. */
data class SendPrefill(val to: String?, val amount: String?)
