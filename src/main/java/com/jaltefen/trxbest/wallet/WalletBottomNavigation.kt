/*
 * Draws the wallet's bottom bar: one equal-width tab per WalletBottomTab entry, with an icon and a
 * one-line label, inside a rounded grey panel on a white strip. The tab equal to `selected` gets
 * the blue tint and the light grey background. A click only calls that tab's callback and changes
 * nothing itself, so the caller owns the selection and must pass a new `selected` to move the
 * highlight. `onSend` defaults to a no-op, so the SEND tab does nothing unless a handler is
 * supplied.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WalletBottomNavigation(
    selected: WalletBottomTab,
    onHome: () -> Unit,
    onHistory: () -> Unit,
    onMe: () -> Unit,
    onSend: () -> Unit = {},
) {
    // The white box takes navigationBarsPadding, so the white reaches behind the system navigation
    // bar while the tabs stay above it.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Modifier order matters here: the 16dp padding comes before clip and background, so the
        // grey panel is inset. The 5dp padding comes after them, so it falls inside the panel.
        // selectableGroup lets accessibility services treat the tabs as one group.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .testTag("wallet_bottom_navigation")
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF8F8F9))
                .selectableGroup()
                .padding(horizontal = 5.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs follow the enum's declaration order. The three `when` blocks are exhaustive, so
            // a new entry needs an icon, a label and a click branch before this compiles.
            WalletBottomTab.entries.forEach { tab ->
                val isTabSelected = tab == selected
                val contentColor =
                    if (isTabSelected) Color(0xFF078EFA) else Color.Black
                val icon = when (tab) {
                    WalletBottomTab.HOME -> Icons.Filled.Home
                    WalletBottomTab.SEND -> Icons.Filled.NearMe
                    WalletBottomTab.HISTORY -> Icons.Filled.WatchLater
                    WalletBottomTab.ME -> Icons.Outlined.AccountCircle
                }
                val labelRes = when (tab) {
                    WalletBottomTab.HOME -> R.string.home
                    WalletBottomTab.SEND -> R.string.send
                    WalletBottomTab.HISTORY -> R.string.history
                    WalletBottomTab.ME -> R.string.me
                }

                // weight(1f) splits the row equally. The tag is built from the lowercase name, for
                // example HISTORY gives "wallet_tab_history". clip comes before selectable so the
                // press indication stays inside the rounded shape.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("wallet_tab_${tab.name.lowercase()}")
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isTabSelected) Color(0xFFECECEE) else Color.Transparent)
                        .selectable(
                            selected = isTabSelected,
                            onClick = {
                                when (tab) {
                                    WalletBottomTab.HOME -> onHome()
                                    WalletBottomTab.SEND -> onSend()
                                    WalletBottomTab.HISTORY -> onHistory()
                                    WalletBottomTab.ME -> onMe()
                                }
                            },
                            role = Role.Tab,
                        )
                        .padding(horizontal = 0.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // contentDescription is null because the label below names the tab; selectable
                    // merges the child semantics into the tab.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = contentColor,
                    )
                    // A single line with an ellipsis keeps long translated labels from wrapping
                    // and changing the bar height.
                    Text(
                        text = stringResource(labelRes),
                        color = contentColor,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
