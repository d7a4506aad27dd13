/*
 * Builds a wallet's home screen: it loads the account balances and the resource usage for the
 * chosen wallet and network, then shows them in cards with pull-to-refresh and a retry for
 * resources. Each of two LaunchedEffects fetches one snapshot. It uses the injected loader when
 * one is given, or a TronGridClient from clientFactory on the IO dispatcher, and it hands each
 * result both to local state and to the caller's callback. All state is remembered per wallet id
 * and network, so switching either one resets the counters and flags and starts both loads again.
 * Refresh and retry bump generation counters that key the effects, and a nonzero counter makes the
 * client call pass fresh = true. The small pure helpers at the bottom turn balances and resource
 * ratios into labels and bar fractions.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

@Composable
fun WalletDashboard(
    wallet: WalletMetadata,
    network: TronNetwork,
    onReceive: () -> Unit,
    onHistory: () -> Unit,
    onWallets: () -> Unit,
    onSettings: () -> Unit = {},
    onAccountSnapshot: (AccountSnapshot?) -> Unit = {},
    onResourceSnapshot: (ResourceSnapshot?) -> Unit = {},
    clientFactory: (TronNetwork) -> TronGridClient = { selected ->
        TronGridClient(selected.baseUrl, selected.usdtContract)
    },
    loadAccount: (suspend (TronNetwork, String) -> AccountSnapshot?)? = null,
    loadResources: (suspend (TronNetwork, String) -> ResourceSnapshot?)? = null
) {
    val resources = LocalContext.current.resources
    // Counts pull-to-refresh gestures since the last wallet or network change. Because remember is
    // keyed on both, a switch resets it to 0, so the first load after a switch passes fresh =
    // false.
    var refreshGeneration by remember(wallet.id, network) { mutableIntStateOf(0) }
    // Both loading flags start true so the refresh indicator shows before the first effect has
    // run.
    var accountLoading by remember(wallet.id, network) { mutableStateOf(true) }
    var resourceLoading by remember(wallet.id, network) { mutableStateOf(true) }
    var snapshot by remember(wallet.id, network) { mutableStateOf<AccountSnapshot?>(null) }
    var resourceSnapshot by remember(wallet.id, network) { mutableStateOf<ResourceSnapshot?>(null) }
    // Needed because a failed load and a running load both leave resourceSnapshot null; only this
    // flag tells the card to show the retry button instead of the spinner.
    var resourceFailed by remember(wallet.id, network) { mutableStateOf(false) }
    // Bumped only by the resource card's retry, so it restarts the resource effect and leaves the
    // account effect alone.
    var resourceRetryGeneration by remember(wallet.id, network) { mutableIntStateOf(0) }
    // Runs again whenever the wallet, the network or refreshGeneration changes, and the running
    // instance is cancelled first. The snapshot is cleared and null is reported before loading, so
    // neither the screen nor the caller keeps the previous wallet's balances during the fetch.
    LaunchedEffect(wallet.id, network, refreshGeneration) {
        accountLoading = true
        snapshot = null
        onAccountSnapshot(null)
        snapshot = try {
            // An injected loader is tried first; if it is absent or returns null, the code falls
            // back to the client below.
            loadAccount?.invoke(network, wallet.address)
                ?: runInterruptible(Dispatchers.IO) {
                    // runInterruptible runs the blocking client call off the main thread and
                    // interrupts it when the effect is cancelled, so switching wallets stops a
                    // request that is still in flight.
                    clientFactory(network).account(
                        address = wallet.address,
                        fresh = refreshGeneration > 0
                    )
                }
        } catch (error: CancellationException) {
            // Cancellation must propagate so the old effect really ends; without this, the generic
            // catch below would turn it into a null result and report it.
            throw error
        } catch (_: Exception) {
            // Any other failure leaves the snapshot null, so balances show as dashes; the account
            // side has no separate failure flag.
            null
        } finally {
            // Runs on success, on failure and on cancellation, so the spinner cannot stay stuck.
            accountLoading = false
        }
        // Only reached when the try completed or a non-cancellation error was caught, so a
        // cancelled load never reports a result.
        onAccountSnapshot(snapshot)
    }
    // Also keyed on resourceRetryGeneration, so a retry reloads only resources, while a refresh
    // restarts both effects.
    LaunchedEffect(wallet.id, network, resourceRetryGeneration, refreshGeneration) {
        resourceLoading = true
        resourceSnapshot = null
        onResourceSnapshot(null)
        resourceFailed = false
        resourceSnapshot = try {
            loadResources?.invoke(network, wallet.address)
                ?: runInterruptible(Dispatchers.IO) {
                    clientFactory(network).resources(
                        address = wallet.address,
                        fresh = refreshGeneration > 0 ||
                            resourceRetryGeneration > 0
                    )
                }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Marks the failure so ResourceCard swaps its spinner for the error text and retry
            // button.
            resourceFailed = true
            null
        } finally {
            resourceLoading = false
        }
        onResourceSnapshot(resourceSnapshot)
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PullToRefreshBox(
            isRefreshing = accountLoading || resourceLoading,
            onRefresh = {
                if (!accountLoading && !resourceLoading) {
                    accountLoading = true
                    resourceLoading = true
                    refreshGeneration += 1
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("dashboard_refresh")
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            ) {
                WalletPageHeader(title = "TRXBest") {
                    Text(
                        text = if (network.isTestnet) {
                            resources.getString(R.string.testnet_upper)
                        } else {
                            resources.getString(R.string.mainnet_upper)
                        },
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.12f))
                            .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(Modifier.padding(horizontal = 16.dp)) {
                    WalletHeader(wallet, onReceive)
                    Spacer(Modifier.height(16.dp))
                    // The warning appears only for a loaded snapshot that is not activated; while
                    // loading or after a failure the snapshot is null and nothing shows.
                    snapshot?.takeIf { !it.activated }?.let {
                        Text(
                            resources.getString(R.string.account_not_activated),
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFFFF4EA)).padding(14.dp),
                            color = Color(0xFFE88A26),
                            fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(15.dp)).background(panel).padding(16.dp)
                    ) {
                        Text(
                            resources.getString(R.string.assets),
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(14.dp))
                        // With no snapshot the balance is null, so the line shows a grey dash.
                        AssetLine("ϟ", "TRX", Color(0xFFEF384F), snapshot?.trx)
                        HorizontalDivider(
                            Modifier.padding(vertical = 13.dp),
                            color = Color(0xFFDADAE0)
                        )
                        AssetLine("$", "USDT", Color(0xFF35C86E), snapshot?.usdt)
                    }
                    Spacer(Modifier.height(16.dp))
                    ResourceCard(
                        snapshot = resourceSnapshot,
                        failed = resourceFailed,
                        onRetry = {
                            if (!resourceLoading) {
                                resourceFailed = false
                                resourceLoading = true
                                resourceRetryGeneration += 1
                            }
                        }
                    )
                }
            }
        }
        WalletBottomNavigation(
            selected = WalletBottomTab.HOME,
            onHome = {},
            onHistory = onHistory,
            onMe = onWallets,
            onSend = onSettings
        )
    }
}

@Composable
fun WalletHeader(wallet: WalletMetadata, onReceive: () -> Unit) {
    val resources = LocalContext.current.resources
    val clipboard = LocalClipboardManager.current
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(15.dp)).background(panel).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                wallet.name,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    wallet.address.take(6) + "···" + wallet.address.takeLast(6),
                    Modifier.weight(1f).clickable {
                        // Tapping the shortened text copies the full address, the same as the copy
                        // button next to it.
                        clipboard.setText(AnnotatedString(wallet.address))
                    },
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(wallet.address)) },
                    modifier = Modifier.size(32.dp).semantics {
                        contentDescription =
                            resources.getString(R.string.copy_wallet_address)
                    }
                ) {
                    WalletCopyIcon()
                }
            }
        }
        TextButton(
            onClick = onReceive,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.textButtonColors(containerColor = Color(0xFFE1E2E8))
        ) { Text(resources.getString(R.string.receive_shortcut), color = accent) }
    }
}

/**
 * stripTrailingZeros removes padding such as 12.5000 → 12.5, but it turns 100 into 1E+2.
 * toPlainString then prints "100" again, so the label never uses scientific notation; null gives
 * an em dash.
 */
internal fun balanceLabel(balance: BigDecimal?): String =
    balance?.stripTrailingZeros()?.toPlainString() ?: "—"

@Composable
internal fun AssetLine(icon: String, name: String, color: Color, balance: BigDecimal?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(24.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            Text(icon, color = Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Text(name, fontSize = 17.sp)
        Spacer(Modifier.weight(1f))
        Text(
            balanceLabel(balance),
            color = if (balance == null) Color.Gray else Color.Black,
            fontSize = 18.sp
        )
    }
}

/**
 * Both values must be known, otherwise the placeholder is shown; (1500, 5000) gives "1500 / 5000".
 */
internal fun resourceLabel(available: Long?, total: Long?): String =
    if (available == null || total == null) "— / —" else "$available / $total"

/**
 * A total of zero or less gives 0 rather than dividing by zero. The ratio is clamped, so 1500 of
 * 5000 gives 0.3 and 6000 of 5000 gives 1.
 */
internal fun resourceProgress(available: Long, total: Long): Float =
    if (total <= 0L) 0f else (available.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)

@Composable
fun ResourceCard(
    snapshot: ResourceSnapshot?,
    failed: Boolean,
    onRetry: () -> Unit
) {
    val resources = LocalContext.current.resources
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(15.dp)).background(panel).padding(16.dp)
    ) {
        Text(
            resources.getString(R.string.resources),
            color = Color.Gray,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(16.dp))
        ResourceLine(
            title = resources.getString(R.string.energy_label),
            available = snapshot?.energyAvailable,
            total = snapshot?.energyTotal
        )
        Spacer(Modifier.height(20.dp))
        ResourceLine(
            title = resources.getString(R.string.bandwidth_label),
            available = snapshot?.bandwidthAvailable,
            total = snapshot?.bandwidthTotal
        )
        // The status row exists only while there is no snapshot. It shows a spinner with loading
        // text, or, once failed is set, orange failure text with a retry button and no spinner.
        if (snapshot == null) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!failed) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    resources.getString(
                        if (failed) {
                            R.string.resources_load_failed
                        } else {
                            R.string.resources_loading
                        }
                    ),
                    Modifier.weight(1f),
                    color = if (failed) Color(0xFFE78D2F) else Color.Gray,
                    fontSize = 12.sp
                )
                if (failed) {
                    Spacer(Modifier.width(8.dp))
                    IconButton(onClick = onRetry, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.Outlined.Refresh,
                            resources.getString(R.string.retry_resources),
                            Modifier.size(20.dp),
                            tint = accent
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ResourceLine(title: String, available: Long?, total: Long?) {
    val resources = LocalContext.current.resources
    Row(verticalAlignment = Alignment.Top) {
        Text(title, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        Text(resourceLabel(available, total), color = Color.Gray)
    }
    Spacer(Modifier.height(8.dp))
    // Missing values count as zero, so an unloaded line has an empty bar.
    val progress = resourceProgress(
        available = available ?: 0L,
        total = total ?: 0L
    )
    LinearProgressIndicator(
        { progress },
        Modifier.fillMaxWidth().height(7.dp),
        color = if (total == null || progress <= .2f) Color(0xFFE78D2F) else Color(0xFF39BC71),
        trackColor = Color(0xFFE0E1E6)
    )
    // The low warning needs a known total, so missing data gives an orange bar with no text. A
    // total of 0 gives progress 0, so it counts as low.
    if (total != null && progress <= .2f) {
        Spacer(Modifier.height(4.dp))
        Text(
            resources.getString(R.string.resources_low),
            color = Color(0xFFE78D2F),
            fontSize = 12.sp
        )
    }
}

/**
 * The shared card background; it is internal, so code elsewhere in the module may also use it.
 */
internal val panel = Color(0xFFF1F2F6)
private val accent = Color(0xFF078EFA)
