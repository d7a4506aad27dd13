/*
 * Shows a localized use-max label inside a Row, with max formatted by displayAmount and inserted
 * into the string's format argument.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.math.BigDecimal

@Composable
internal fun RowScope.FeePayUseMaxText(strings: Resources, max: BigDecimal) {
    Text(strings.getString(R.string.feepay_use_max, displayAmount(max)))
}
