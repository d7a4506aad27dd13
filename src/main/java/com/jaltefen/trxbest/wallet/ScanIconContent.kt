package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ScanIconContent (
    private val strings: Resources
)
{
    @Composable
    operator fun invoke() {
        // It uses the same transferAccent tint as the paste icon, and the resource string gives
        // screen readers its name.
        Icon(
            imageVector = Icons.Outlined.QrCodeScanner,
            contentDescription = strings.getString(R.string.transfer_scan),
            tint = transferAccent
        )
    }
}
