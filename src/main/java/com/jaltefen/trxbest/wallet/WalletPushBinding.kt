/*
 * Bundles a visibility flag with two composable slots, offer and settings, as one value.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable

class WalletPushBinding(
    val offerVisible: Boolean,
    val offer: @Composable () -> Unit,
    val settings: @Composable () -> Unit,
)
