/*
 * Renders the selected TRON network's name as a Text in a fixed color. It is built as a callable
 * that takes a RowScope argument, so it fits header row slots.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jaltefen.trxbest.wallet.chain.TronNetwork

private class NetworkLabel(
    private val network: TronNetwork,
    private val strings: Resources,
) {
    @Composable
    operator fun invoke(
        headerScope: RowScope,
    ) {
        Text(networkText, color = Color(0xFF39BC71))
    }

    private val networkText: String
        get() = if (network == TronNetwork.MAINNET) strings.getString(R.string.mainnet) else "Nile"
}
