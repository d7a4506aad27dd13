package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.launch
import java.math.BigDecimal
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a batch transfer as three exclusive stages: editing (no quote, not authorizing),
 * confirmation (parsedQuote set) and PIN authorization (authorizing true), with working marking a
 * running estimate or send. Estimation always goes through service, while a non-null sendBatch
 * replaces only service.sendBatch at the send step.
 */
@Composable
internal fun BatchSendPanel(
    wallet: WalletMetadata,
    network: TronNetwork,
    service: SendService,
    pinGate: PinGate,
    providerStore: ProviderStore,
    sendBatch: (suspend (List<BatchEntry>, String, EnergyProvider?, (Int, PendingTransfer) -> Unit) -> List<PendingTransfer>)? = null,
    report: PoisoningReport = PoisoningReport.EMPTY,
    onBusy: (Boolean) -> Unit,
) {
    val resources = LocalContext.current.resources
    // token and text are the live inputs; parsedToken and parsedEntries are snapshots taken when a
    // draft is reviewed, and every later step reads only those snapshots.
    var token by remember { mutableStateOf("USDT") }
    var text by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var authorizing by remember { mutableStateOf(false) }
    var parsedEntries by remember { mutableStateOf<List<BatchEntry>>(emptyList()) }
    var parsedToken by remember { mutableStateOf("USDT") }
    var selectedProvider by remember { mutableStateOf<EnergyProvider?>(null) }
    var authorizedProvider by remember { mutableStateOf<EnergyProvider?>(null) }
    // These three are keyed on wallet.id and network, so switching either drops any open quote
    // and, when nothing is working, returns the panel to editing; the other state survives the
    // switch.
    var parsedQuote by remember(wallet.id, network) { mutableStateOf<BatchQuote?>(null) }
    var quoteRefreshed by remember(wallet.id, network) { mutableStateOf(false) }
    var authorizedQuote by remember(wallet.id, network) { mutableStateOf<BatchQuote?>(null) }
    // Maps each recipient address to the warning it had when the quote was accepted; the
    // authorization step compares against it.
    var acknowledgedPoisoning by remember { mutableStateOf<Map<String, AddressPoisoning.Warning>>(emptyMap()) }
    // Lets the authorization callback read the newest report even if it was created before that
    // report arrived.
    val currentReport by rememberUpdatedState(report)
    var pending by remember { mutableStateOf<List<PendingTransfer>>(emptyList()) }
    var progress by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Parsing reruns only when text changes; because any error empties lines, one bad line blocks
    // the whole batch from review.
    val parseResult = remember(text) { BatchParser.parseAll(text) }
    val lines = if (parseResult.errors.isEmpty()) parseResult.entries else emptyList()
    // Inputs are frozen while a quote is estimated, shown or authorized.
    val editable = !working && !authorizing && parsedQuote == null

    // Refreshes the provider for USDT, estimates every entry with a progress line, then stores the
    // quote, which opens the confirmation; on failure parsedQuote stays null, so the panel stays
    // editable and progress shows the error.
    suspend fun reviewDraft(refreshed: Boolean) {
        progress = resources.getString(R.string.batch_estimate_progress, 0, parsedEntries.size)
        try {
            if (parsedToken == "USDT") {
                selectedProvider = providerStore.refreshRecommended(network)
            }
            // A TRX draft is always estimated without a provider, whatever selectedProvider holds.
            authorizedProvider = if (parsedToken == "USDT") selectedProvider else null
            val total = parsedEntries.size
            val quote =
                service.estimateBatch(
                    wallet.id,
                    parsedEntries,
                    parsedToken,
                    authorizedProvider,
                ) { index ->
                    progress = resources.getString(R.string.batch_estimate_progress, index, total)
                }
            // The flag is set before the quote so the confirmation first composes with the
            // matching value.
            quoteRefreshed = refreshed
            parsedQuote = quote
            progress = ""
            WalletAnalytics.track(
                AnalyticsEvent.SEND_QUOTE_OK,
                AnalyticsKey.TOKEN to transferAnalyticsToken(parsedToken),
                AnalyticsKey.NEEDS_RENTAL to AnalyticsValue.bool(quote.energyShortfall > 0L),
                AnalyticsKey.RECIPIENT_NEW to AnalyticsValue.bool(quote.estimates.any { !it.recipientActivated }),
                AnalyticsKey.FALLBACK to AnalyticsValue.bool(quote.estimates.any { it.usedFallbackConstants }),
            )
        } catch (source: CancellationException) {
            // Cancellation is rethrown so leaving composition stops the estimate instead of
            // showing an error.
            throw source
        } catch (source: Exception) {
            WalletAnalytics.track(
                AnalyticsEvent.SEND_QUOTE_FAIL,
                AnalyticsKey.REASON to transferAnalyticsReason(source),
            )
            // A message is mapped through walletMessage; a null message falls back to
            // transfer_incomplete.
            progress = source.message?.let(resources::walletMessage)
                ?: resources.getString(R.string.transfer_incomplete)
        }
    }

    // Reports busy whenever any stage other than editing is active.
    LaunchedEffect(working, authorizing, parsedQuote) {
        onBusy(working || authorizing || parsedQuote != null)
    }
    DisposableEffect(Unit) {
        // Clears the busy flag when the panel leaves composition, even mid-send.
        onDispose { onBusy(false) }
    }
    // Refreshing on each network change keeps the rent or burn hint below in step with the
    // network.
    LaunchedEffect(network) {
        selectedProvider = providerStore.refreshRecommended(network)
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // A zero-height child still gets one 24dp spacedBy gap at the top.
        Spacer(Modifier.height(0.dp))
        TransferCard {
            val tokens = listOf("TRX", "USDT")
            // Index 0 is TRX and index 1 is USDT.
            TransferSegments(tokens, if (token == "TRX") 0 else 1, editable) { index ->
                token = if (index == 0) "TRX" else "USDT"
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(transferString(R.string.transfer_batch_format), modifier = Modifier.weight(1f), color = Color.Gray)
                // Loads sample text and resets submitted and progress so stale errors and messages
                // vanish.
                TextButton(
                    onClick = {
                        text = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH, 10\nTLrSC2eFiCKP7UdPWzFjLXVrAEzHqeR78f, 2.5"
                        submitted = false
                        progress = ""
                    },
                    enabled = editable,
                    modifier = Modifier.testTag("batch_example"),
                ) {
                    Text(transferString(R.string.transfer_batch_example))
                }
            }
            TransferCard {
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        submitted = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    isError = submitted && parseResult.errors.isNotEmpty(),
                )
            }
            // The precision exception is checked first, a line of 0 means the whole batch breaks
            // the limit, then known message suffixes pick duplicate or bad-amount text, and
            // anything else is treated as a bad address.
            parseResult.errors.forEach { error ->
                Text(
                    when {
                        // 6 is the same decimal count the total below uses when shifting raw
                        // amounts.
                        error is BatchAmountPrecisionException ->
                            resources.getString(R.string.batch_invalid_precision, error.line, 6)
                        error.line == 0 -> resources.getString(R.string.batch_limit)
                        error.message?.endsWith("行地址重复") == true ->
                            resources.getString(R.string.batch_duplicate_address, error.line)
                        error.message?.endsWith("行金额无效") == true ->
                            resources.getString(R.string.batch_invalid_amount, error.line)
                        else -> resources.getString(R.string.invalid_address_line, error.line)
                    },
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("batch_error_${error.line}"),
                )
            }
            if (lines.isNotEmpty()) {
                // Raw amounts are shifted six places: 10000000 and 2500000 sum to 12.5;
                // stripTrailingZeros then toPlainString keeps 10 from printing as 1E+1.
                val total =
                    lines.fold(BigDecimal.ZERO) { amount, entry ->
                        amount + BigDecimal(entry.amountRaw).movePointLeft(6)
                    }.stripTrailingZeros().toPlainString()
                Text(
                    transferString(R.string.transfer_batch_total, lines.size, total, token),
                    color = Color.Gray,
                )
            }
        }
        if (pending.isNotEmpty()) {
            TransferCard {
                // A transfer not yet broadcast shows as prepared, any other as submitted;
                // numbering is one-based.
                pending.forEachIndexed { index, transfer ->
                    Text(
                        transferString(
                            if (transfer.transferTxID == null) {
                                R.string.transfer_batch_pending_prepared
                            } else {
                                R.string.transfer_batch_pending_submitted
                            },
                            index + 1,
                        ),
                        modifier = Modifier.testTag("pending_batch_$index"),
                    )
                    // Only the first 8 characters of the transfer id are shown.
                    Text(
                        transferString(R.string.transfer_id, transfer.id.take(8)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        TransferCard {
            PillButton(
                transferString(R.string.transfer_batch_review_draft), primary = true,
                enabled = editable && lines.isNotEmpty(),
            ) {
                // Snapshots the parsed lines and token, clears the previous pending list and marks
                // working before the estimate starts.
                submitted = true
                parsedEntries = lines
                parsedToken = token
                pending = emptyList()
                working = true
                scope.launch {
                    try {
                        reviewDraft(false)
                    } finally {
                        // Runs on success, failure or cancellation, so the panel never stays stuck
                        // as working.
                        working = false
                    }
                }
            }
        }
        if (working) {
            CircularProgressIndicator(Modifier.size(20.dp))
        }
        if (progress.isNotEmpty()) {
            Text(progress)
        }
        // For USDT the hint says rent when a recommended provider exists, else burn.
        if (token == "USDT") {
            Text(
                transferString(
                    if (selectedProvider != null) R.string.transfer_batch_rent else R.string.transfer_batch_burn,
                ),
                color = Color.Gray,
            )
        }
    }
    // Cancelling clears the quote and snapshot entries, returning to editing; accepting records
    // each shown recipient's current warning, moves the quote to authorizedQuote with the provider
    // chosen in the confirmation, and opens authorization.
    parsedQuote?.let { quote ->
        BatchConfirmation(
            quote,
            {
                parsedQuote = null
                parsedEntries = emptyList()
            },
            report,
            quoteRefreshed,
        ) { provider ->
            acknowledgedPoisoning =
                quote.entries.mapNotNull { entry ->
                    report.warning(entry.address)?.let { entry.address to it }
                }.toMap()
            authorizedQuote = quote
            authorizedProvider = provider
            parsedQuote = null
            authorizing = true
        }
    }
    // Cancelling authorization drops the snapshot and quote without reopening the confirmation.
    if (authorizing) {
        TransferAuthorization(
            pinGate,
            {
                authorizing = false
                parsedEntries = emptyList()
                authorizedQuote = null
            },
        ) {
            // The snapshots are copied before any state changes below.
            val entries = parsedEntries
            val sendToken = parsedToken
            val provider = authorizedProvider
            // Accepting the confirmation always sets authorizedQuote before authorizing becomes
            // true.
            val quote = requireNotNull(authorizedQuote)
            // A recipient whose poisoning warning changed since confirmation sends the user back to the quote.
            if (entries.any { entry ->
                    val warning = currentReport.warning(entry.address)
                    // An address with no warning at confirmation maps to null, so a warning that
                    // appears later counts as changed; a warning that disappears does not.
                    warning != null && warning != acknowledgedPoisoning[entry.address]
                }
            ) {
                // The same quote is shown again without a new estimate; accepting it rebuilds
                // acknowledgedPoisoning.
                authorizing = false
                parsedQuote = quote
                authorizedQuote = null
                return@TransferAuthorization
            }
            // Leaving authorization and marking working happen together so onBusy stays true
            // throughout.
            authorizing = false
            working = true
            pending = emptyList()
            progress = resources.getString(R.string.transfer_estimating)
            // Funding and batch size are computed once and reused by the confirm, success and
            // failure events.
            val funding = transferAnalyticsFunding(provider, quote.energyShortfall > 0L)
            val batchSize = AnalyticsValue.countBucket(entries.size)
            // The start time feeds the duration bucket on success.
            val startedAt = System.nanoTime()
            WalletAnalytics.track(
                AnalyticsEvent.SEND_CONFIRM,
                AnalyticsKey.TOKEN to transferAnalyticsToken(sendToken),
                AnalyticsKey.FUNDING to funding,
                AnalyticsKey.AMOUNT_BUCKET to AnalyticsValue.amountBucket(quote.totalAmount),
                AnalyticsKey.BATCH to batchSize,
            )
            scope.launch {
                try {
                    // Each transfer is appended as it is reported, so the list grows during the
                    // send; the returned list then replaces it.
                    val onProgress: (Int, PendingTransfer) -> Unit = { _, transfer -> pending = pending + transfer }
                    pending =
                        sendBatch?.invoke(entries, sendToken, provider, onProgress)
                            ?: service.sendBatch(wallet.id, entries, sendToken, network.name.lowercase(), provider, onProgress, quote)
                    // Input is cleared only on success; on failure text and pending stay for the
                    // user to see.
                    text = ""
                    parsedEntries = emptyList()
                    progress = ""
                    WalletAnalytics.track(
                        AnalyticsEvent.SEND_SUCCESS,
                        AnalyticsKey.TOKEN to transferAnalyticsToken(sendToken),
                        AnalyticsKey.FUNDING to funding,
                        AnalyticsKey.BATCH to batchSize,
                        AnalyticsKey.DURATION_BUCKET to AnalyticsValue.durationBucket((System.nanoTime() - startedAt) / 1_000_000),
                    )
                } catch (source: CancellationException) {
                    // Rethrown so cancellation is not tracked as a failed send.
                    throw source
                } catch (source: Exception) {
                    WalletAnalytics.track(
                        AnalyticsEvent.SEND_FAIL,
                        AnalyticsKey.REASON to transferAnalyticsReason(source),
                    )
                    // The error shows in progress, using the same mapping and fallback as the
                    // estimate.
                    progress = source.message?.let(resources::walletMessage)
                        ?: resources.getString(R.string.transfer_incomplete)
                } finally {
                    // working is cleared whatever the outcome, re-enabling editing.
                    working = false
                }
            }
        }
    }
}
