/*
 * Shows required against available balances for a batch: USDT rows appear only when isUSDT, and
 * TRX rows always follow.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.BatchBalanceColumn(isUSDT: Boolean, strings: Resources, batch: BatchQuote, fundingCost: BatchCost) {
    if (isUSDT) {
        ConfirmationValue(strings.getString(R.string.batch_required, "USDT"), displayAmount(batch.totalAmount) + " USDT")
        ConfirmationValue(strings.getString(R.string.batch_available, "USDT"), displayAmount(batch.balance.usdt) + " USDT")
    }
    // The TRX requirement is fundingCost.totalTRX, not batch.totalAmount, even for a non-USDT
    // batch.
    ConfirmationValue(strings.getString(R.string.batch_required, "TRX"), displayAmount(fundingCost.totalTRX) + " TRX")
    ConfirmationValue(strings.getString(R.string.batch_available, "TRX"), displayAmount(batch.balance.trx) + " TRX")
}
