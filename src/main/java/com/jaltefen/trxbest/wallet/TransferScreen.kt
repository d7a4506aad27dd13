/*
 * Builds the send screen: a header, a single/batch segment switch, the active transfer panel, and
 * the bottom tab bar. Two pieces of state drive it: whether the batch panel is shown, and whether
 * a transfer is in progress. Each panel reports progress through setSending, which also forwards
 * it to onBusyChange. While a transfer runs, the segments are disabled, system back is swallowed
 * and tab taps are dropped. TransferSegments, TransferCard and transferString are shared helpers,
 * and transferString reads resources through the composition's context, so it can only be called
 * from composable code.
 */
package com.jaltefen.trxbest.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork

internal val TransferBackground = Color(0xFFF2F2F7)
internal val transferAccent = Color(0xFF008AFF)

@Composable
fun TransferScreen(
    wallet: WalletMetadata,
    network: TronNetwork,
    service: SendService,
    pinGate: PinGate,
    providerStore: ProviderStore,
    onHome: () -> Unit,
    onHistory: () -> Unit,
    onMe: () -> Unit,
    poisoningReport: PoisoningReport = PoisoningReport.EMPTY,
    initialPrefill: SendPrefill? = null,
    onBack: () -> Unit = {},
    onWatchOnlyLearnMore: () -> Unit = {},
    onWatchOnlyDismiss: () -> Unit = {},
    onSubmit: (PendingTransfer) -> Unit = {},
    onBusyChange: (Boolean) -> Unit = {},
) {
    // Remembered against wallet.id and network, so switching wallet or network resets the screen
    // to single send. The sending flag has no such keys and survives those changes.
    var batchExpanded by remember(wallet.id, network) { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // A prefilled transfer always opens the single-send panel.
    LaunchedEffect(initialPrefill, sending) {
        // The effect reruns whenever the prefill or the sending flag changes. A prefill that
        // arrives mid-transfer therefore switches to single send only once sending drops back to
        // false. Watch-only wallets are skipped because they show the notice whatever the flag
        // says.
        if (initialPrefill != null && !sending && !wallet.isWatchOnly) batchExpanded = false
    }
    // Logs a screen view on first composition and again on every toggle between single and batch.
    LaunchedEffect(batchExpanded) {
        WalletAnalytics.screen(if (batchExpanded) AnalyticsScreen.BATCH_SEND else AnalyticsScreen.SEND)
    }
    // Keeps the local flag and the parent callback in step. Both panels receive it as a function
    // reference rather than touching either one directly.
    fun setSending(value: Boolean) {
        sending = value
        onBusyChange(value)
    }
    // The empty handler consumes system back while sending. When it is disabled, back falls
    // through to other handlers.
    BackHandler(enabled = sending) {}

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        WalletPageHeader(transferString(R.string.send))
        TransferSegments(
            labels = listOf(
                transferString(R.string.transfer_single),
                transferString(R.string.transfer_batch),
            ),
            selectedIndex = if (batchExpanded) 1 else 0,
            enabled = !sending,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            onSelect = { batchExpanded = it == 1 },
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(TransferBackground),
        ) {
            // Changing the wallet, the network or the mode throws away the panel's remembered
            // state. For example, going batch → single → batch builds a fresh BatchSendPanel
            // rather than restoring the earlier one.
            key(wallet.id, network, batchExpanded) {
                // The watch-only check comes first, so neither send panel appears for such
                // wallets, even when batchExpanded is true.
                if (wallet.isWatchOnly) {
                    WatchOnlyNotice(
                        compact = false,
                        onUpgrade = onWatchOnlyLearnMore,
                        onCreate = onWatchOnlyDismiss,
                    )
                } else if (batchExpanded) {
                    BatchSendPanel(
                        wallet = wallet,
                        network = network,
                        service = service,
                        pinGate = pinGate,
                        providerStore = providerStore,
                        report = poisoningReport,
                        onBusy = ::setSending,
                    )
                } else {
                    SendPanel(
                        wallet = wallet,
                        network = network,
                        service = service,
                        pinGate = pinGate,
                        providerStore = providerStore,
                        report = poisoningReport,
                        prefill = initialPrefill,
                        onPrefillConsumed = onBack,
                        onSent = onSubmit,
                        onBusy = ::setSending,
                    )
                }
            }
        }

        // Tab navigation is ignored while a transfer is in progress.
        WalletBottomNavigation(
            WalletBottomTab.SEND,
            { if (!sending) onHome() },
            { if (!sending) onHistory() },
            { if (!sending) onMe() },
        )
    }
}

/**
 * Draws equal-width pill segments, one per label, and reports the tapped index even if it is
 * already selected. An out-of-range selectedIndex highlights nothing. Test tags follow the index,
 * e.g. "transfer_segment_1" for the second label. The 22dp inner radius plus 2dp padding nests
 * inside the 24dp outer track.
 */
@Composable
internal fun TransferSegments(
    labels: List<String>,
    selectedIndex: Int,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFFEDEDEE))
            .selectableGroup()
            .padding(2.dp),
    ) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    )
                    .testTag("transfer_segment_$index")
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Color.Black, fontSize = 16.sp)
            }
        }
    }
}

/**
 * Full-width white rounded container for grouping rows inside a panel. Horizontal padding is fixed
 * at 16dp and only the vertical padding can be changed.
 */
@Composable
internal fun TransferCard(
    verticalPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = verticalPadding),
        content = content,
    )
}

/**
 * Formats the string resource with the given args via Resources.getString. An unknown id throws
 * Resources.NotFoundException.
 */
@Composable
fun transferString(id: Int, vararg args: Any): String =
    LocalContext.current.resources.getString(id, *args)
