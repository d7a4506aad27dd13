/*
 * Renders the wallet home screen as one scrolling column. All data comes from state holders and
 * flags passed into the class, and user actions go back out through callback lambdas. Content
 * reads the holders' values while composing, so changes made to them elsewhere recompose the
 * screen. Sections always follow a fixed order: header, watch-only notice, pending banner,
 * empty-wallet card or inactive warning, push prompt, assets panel, promo notice, resource card.
 * Resource refreshes are requested only by writing to the shared loading, failure and retry
 * holders.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/**
 * The caller owns every MutableState here; this class only reads them, except for the writes made
 * by the refresh lambda built in Content.
 */
@Suppress("LongParameterList")
private class WalletDashboardContent(
    private val network: TronNetwork,
    private val resources: Resources,
    private val metadata: WalletMetadata,
    private val onReceive: () -> Unit,
    private val onUpgrade: () -> Unit,
    private val onCreate: () -> Unit,
    private val onHistory: () -> Unit,
    private val eligible: Boolean,
    private val notifications: @Composable () -> Unit,
    private val resourcesLoading: MutableState<Boolean>,
    private val resourceFailed: MutableState<Boolean>,
    private val resourceRetry: MutableIntState,
    private val guidance: MutableState<DashboardGuidance>,
    private val account: MutableState<AccountSnapshot?>,
    private val promo: MutableState<PromoOffer?>,
    private val resources2: MutableState<ResourceSnapshot?>,
) {
    @Suppress("detekt:ComposableObjects")
    @Composable
    fun BoxScope.Content() {
        // The remembered scroll state keeps the scroll position across recompositions.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            WalletPageHeader("TRXBest") {
                Text(network.toString())
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                WalletHeader(metadata, onReceive)
                Spacer(Modifier.height(16.dp))
                if (metadata.isWatchOnly) {
                    WatchOnlyNotice(true, onUpgrade, onCreate)
                    Spacer(Modifier.height(16.dp))
                }
                // A count of zero or less hides the banner; a positive count shows it, and tapping
                // it calls onHistory.
                if (guidance.value.pendingCount > 0) {
                    Text(
                        resources.getString(R.string.home_unfinished, guidance.value.pendingCount),
                        Modifier
                            .fillMaxWidth()
                            .testTag("home_pending")
                            .background(Color(0xFFFFF4EA), RoundedCornerShape(12.dp))
                            .clickable(onClick = onHistory)
                            .padding(12.dp),
                        color = Color(0xFF914909)
                    )
                    Spacer(Modifier.height(16.dp))
                }
                // The inactive-account warning sits in the else branch, so a wallet judged empty
                // never shows it, even if its account is not activated.
                if (guidance.value.isEmpty(account.value)) {
                    EmptyWalletCard(metadata, network, eligible)
                    Spacer(Modifier.height(16.dp))
                } else {
                    // A null account, or an activated one, adds nothing here.
                    account.value?.takeIf { !it.activated }?.let {
                        Text(
                            resources.getString(R.string.account_not_activated),
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFFFF4EA))
                                .padding(14.dp),
                            color = Color(0xFFE88A26),
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(16.dp))
                    }
                }
                // The notifications slot is composed only when guidance says to offer push for the
                // current account, which may be null.
                if (guidance.value.shouldOfferPush(account.value)) notifications()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(15.dp))
                        .background(panel)
                        .padding(16.dp)
                ) {
                    Text(resources.getString(R.string.assets), color = Color.Gray, fontSize = 14.sp)
                    Spacer(Modifier.height(14.dp))
                    // While the account is null, both asset lines receive null amounts.
                    AssetLine("ϟ", "TRX", Color(0xFFEF384F), account.value?.trx)
                    HorizontalDivider(Modifier.padding(vertical = 13.dp), color = Color(0xFFDADAE0))
                    AssetLine("$", "USDT", Color(0xFF35C86E), account.value?.usdt)
                }
                Spacer(Modifier.height(16.dp))
                // The promo notice needs a non-null, activated account. Eligibility wins: an
                // eligible account sees the remaining count. An ineligible account sees the
                // sold-out text only when soldOut is true. An ineligible account with a null
                // promo, or with soldOut false, sees nothing.
                account.value?.takeIf { it.activated }?.let {
                    if (eligible || promo.value?.soldOut == true) {
                        Text(
                            if (eligible)
                                resources.getString(R.string.home_promo_remaining, promo.value?.remaining)
                            else
                                resources.getString(R.string.home_promo_sold_out),
                            Modifier
                                .fillMaxWidth()
                                .testTag("home_promo_notice")
                                .background(Color(0xFFEAF5FF), RoundedCornerShape(12.dp))
                                .padding(12.dp),
                            color = Color(0xFF0068B8)
                        )
                        Spacer(Modifier.height(16.dp))
                    }
                }
                // The keys are the holder objects, not their values, so the lambda is rebuilt only
                // when different holders are passed in. It reads .value each time it runs, so it
                // never uses stale values.
                val refreshResources = remember(resourcesLoading, resourceFailed, resourceRetry) {
                    { if (!resourcesLoading.value) {
                        resourceFailed.value = false
                        resourcesLoading.value = true
                        resourceRetry.intValue += 1
                    } }
                }
                // The card gets the current snapshot, the failure flag and the guarded refresh
                // action.
                ResourceCard(resources2.value, resourceFailed.value, refreshResources)
            }
        }
    }
}
