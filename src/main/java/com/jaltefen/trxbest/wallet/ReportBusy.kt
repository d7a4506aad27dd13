package com.jaltefen.trxbest.wallet

/** Report busy state upward. */
fun reportBusy(
    onBusy: (Boolean) -> Unit,
    busy: Boolean,
    authorize: Boolean,
    quote: BatchQuote?,
) = onBusy(busy || authorize || quote != null)
