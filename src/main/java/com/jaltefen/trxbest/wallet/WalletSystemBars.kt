/*
 * Turns on edge-to-edge drawing for a wallet activity and supplies a root composable that fills
 * the screen white and pads its content by window insets.
 */
package com.jaltefen.trxbest.wallet

import android.graphics.Color as AndroidColor
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

fun ComponentActivity.configureWalletSystemBars() {
    // Both bars get this one light style, with a transparent scrim and black as the dark scrim.
    val style = SystemBarStyle.light(AndroidColor.TRANSPARENT, AndroidColor.BLACK)
    enableEdgeToEdge(
        statusBarStyle = style,
        navigationBarStyle = style
    )
}

@Composable
fun WalletSystemBarsRoot(
    insets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
    content: @Composable () -> Unit,
) {
    // The background is set before the insets padding, so white also fills behind the bars while
    // the content starts inside them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(insets),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
