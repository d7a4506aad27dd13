/*
 * Shows an outlined info icon tinted with transferAccent.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun FeePayAboutEnergyIcon(strings: Resources) {
    // The localized about-energy string becomes the content description, so screen readers
    // announce the icon.
    Icon(
        Icons.Outlined.Info,
        contentDescription = strings.getString(R.string.feepay_about_energy),
        tint = transferAccent
    )
}
