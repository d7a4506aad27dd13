/*
 * Draws a full-width white header row with a large bold black title, followed by any trailing
 * content the caller supplies. The title takes all leftover width through weight, so anything
 * placed by the RowScope lambda sits at the row's end. By default nothing follows the title.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WalletPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier is applied first. Background comes before padding, so the white also
    // fills the padded area. heightIn keeps the row at least 80dp tall even when its children are
    // shorter.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .testTag("wallet_page_header")
            .heightIn(min = 80.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Turning off font padding and using a centered, untrimmed line height places the 32sp
        // glyphs in the middle of each 48sp line.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .testTag("wallet_page_title"),
            color = Color.Black,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 48.sp,
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
            ),
        )
        // Content runs in the row's scope after the title, so it can use weight or align.
        content()
    }
}
