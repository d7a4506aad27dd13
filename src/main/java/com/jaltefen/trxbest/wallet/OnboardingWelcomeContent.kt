/*
 * Stateless Compose pieces for the wallet onboarding screens: a welcome body with a network toggle
 * and create, import and watch entries, a header whose back button and title depend on the step, a
 * screen for a wallet save that did not finish, and a completion screen. Each one only draws what
 * the caller passes in and reports taps through the callbacks, so all flow state lives with the
 * caller. `busy` turns off the actions that take it, and `errorRes` is a string resource id shown
 * through ErrorText when it is not null.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.TronNetwork

@Composable
internal fun ColumnScope.OnboardingWelcomeContent(
    network: TronNetwork,
    busy: Boolean,
    errorRes: Int?,
    onToggleNetwork: () -> Unit,
    onCreate: () -> Unit,
    onImport: () -> Unit,
    onWatch: () -> Unit,
) {
    // Every label is resolved from resources through this context while composing, so the texts
    // follow the current locale.
    val context = LocalContext.current
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp, end = 26.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        TextButton(onClick = { onToggleNetwork() }) {
            // Only MAINNET uses the resource label; any other network value shows the literal
            // "Nile⌄" text, so a new network added to TronNetwork would show that same label.
            Text(
                if (network == TronNetwork.MAINNET) context.getString(R.string.mainnet_dropdown) else "Nile⌄",
                color = Color(0xFF42BD76),
            )
        }
    }

    // weight(1f) gives this column whatever height the caller's column has left after the toggle
    // row and the action column, so the actions stay at the bottom and the intro is centered in
    // the gap. The bounded height lets the scroll take over when the intro does not fit.
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
            Image(
                painter = painterResource(R.drawable.welcome_shield),
                contentDescription = null,
                modifier = Modifier.size(76.dp),
            )
            Spacer(Modifier.height(24.dp))
            Text(
                context.getString(R.string.wallet_app_name),
                color = Color.Black,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                context.getString(R.string.wallet_intro),
                color = Color.Gray,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
    }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both pill buttons get !busy, the same value the watch button uses for enabled, so a
        // single busy flag governs all three entry actions.
        PillButton(context.getString(R.string.create_new_wallet), true, !busy, onClick = { onCreate() })
        PillButton(context.getString(R.string.import_existing_wallet), false, !busy, onClick = { onImport() })
        // The test tag lets UI tests find the watch entry, which has no pill styling of its own.
        TextButton(
            onClick = onWatch,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().testTag("welcome_watch"),
        ) {
            Text(
                context.getString(R.string.welcome_watch),
                color = transferAccent,
                textAlign = TextAlign.Center,
            )
        }
        // The error is placed last, under the watch entry, and nothing is drawn when errorRes is
        // null.
        errorRes?.let { ErrorText(it) }
    }
}

@Composable
internal fun OnboardingHeader(
    step: OnboardingStep,
    busy: Boolean,
    onBack: () -> Unit,
    upgrade: Boolean = false,
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // PIN and COMPLETE offer no way back, so a spacer takes the place of the back button. It
        // matches the 64dp spacer on the right, so the weighted title box stays centered.
        if (step == OnboardingStep.PIN || step == OnboardingStep.COMPLETE) {
            Spacer(Modifier.width(64.dp))
        } else {
            TextButton(onClick = onBack, enabled = !busy) { Text("←") }
        }
        // For example, step IMPORT with upgrade true shows watch_upgrade_title, while step WATCH
        // with upgrade true still shows watch_add.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Watch step wins over the upgrade flag, which wins over import/create.
            val titleRes = when {
                step == OnboardingStep.WATCH -> R.string.watch_add
                upgrade -> R.string.watch_upgrade_title
                step == OnboardingStep.IMPORT -> R.string.import_wallet
                else -> R.string.create_wallet
            }
            Text(
                context.getString(titleRes),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.width(64.dp))
    }
}

@Composable
internal fun OnboardingSaveContent(
    draftLost: Boolean,
    retrying: Boolean,
    errorRes: Int?,
    onImport: () -> Unit,
    onSave: () -> Unit,
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A lost draft takes priority over retrying: the retry button is hidden, and the only
        // action offered is going back to import through onImport.
        if (draftLost) {
            Text(context.getString(R.string.wallet_draft_lost), color = Color(0xFFC93333))
            PillButton(context.getString(R.string.return_to_import), true, onClick = { onImport() })
        } else {
            Text(context.getString(R.string.wallet_save_incomplete), color = Color(0xFFC93333))
            // The single `retrying` flag changes the label to the retrying text and also passes
            // !retrying to the button, so the label and that argument always change together.
            PillButton(
                context.getString(if (retrying) R.string.retrying else R.string.retry_save_wallet),
                true,
                !retrying,
                onClick = onSave,
            )
        }
        // The error goes under whichever branch was drawn, so the user sees it next to the action
        // it concerns.
        errorRes?.let { ErrorText(it) }
    }
}

@Composable
internal fun OnboardingCompleteContent(
    busy: Boolean,
    errorRes: Int?,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(context.getString(R.string.wallet_ready))
        // Here the error sits above the enter button rather than below it, and the button also
        // gets !busy.
        errorRes?.let { ErrorText(it) }
        PillButton(context.getString(R.string.enter_wallet), true, !busy, onClick = onFinished)
    }
}
