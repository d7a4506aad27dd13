package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

/** How the fee-pay choice shows for a transfer: hidden, unavailable, short of balance, or available with its quote. */
sealed class FeeOption {
    data object Hidden : FeeOption()
    data object Unavailable : FeeOption()
    data class Insufficient(val maxAmount: BigDecimal?) : FeeOption()
    data class Available(val quote: FeePayQuote) : FeeOption()
}
