package com.jaltefen.trxbest.wallet

import android.content.res.Resources

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.jaltefen.trxbest.wallet.chain.TronNetwork

// Header content showing the name of the active TRON network.
internal fun WalletNetworkLabel(network: TronNetwork, resources: Resources): @Composable RowScope.() -> Unit = {
    Text(text = if (network == TronNetwork.MAINNET) resources.getString(
        R.string.mainnet) else "Nile", color = Color(0xFF39BC71) )
}
