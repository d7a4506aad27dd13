/*
 * Shows a full-width accent-coloured banner with a spinner and two lines of white text while a
 * transfer runs, picking the headline from the current execution stage. The row is marked as a
 * polite live region, so accessibility services announce the new headline whenever the stage
 * changes, without interrupting other speech. It also carries a test tag so UI tests can find it.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TransferProgressBanner(stage: TransferExecutionStage) {
    // The when has no else branch, so a new stage value will not compile until it is given a text.
    // Both promo stages share one string, fee preparing and fee paying share another, and
    // FEE_TRANSFERRING reuses the broadcast text.
    val text = when (stage) {
        TransferExecutionStage.PAYING_RENTAL -> stringResource(R.string.transfer_stage_rental)
        TransferExecutionStage.WAITING_FOR_ENERGY -> stringResource(R.string.transfer_stage_energy)
        TransferExecutionStage.BROADCASTING -> stringResource(R.string.transfer_stage_broadcast)
        TransferExecutionStage.CONFIRMING -> stringResource(R.string.transfer_stage_confirming)
        TransferExecutionStage.CLAIMING_PROMO, TransferExecutionStage.WAITING_FOR_PROMO -> stringResource(R.string.promo_waiting)
        TransferExecutionStage.FEE_PREPARING, TransferExecutionStage.FEE_PAYING -> stringResource(R.string.feepay_pending)
        TransferExecutionStage.FEE_TRANSFERRING -> stringResource(R.string.transfer_stage_broadcast)
    }
    // Background comes before padding in the chain, so the accent colour fills the padded area as
    // well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(transferAccent)
            .testTag("transfer_progress_banner")
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // No progress value is passed, so the spinner keeps turning for as long as the banner is
        // shown.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // weight(1f) gives the text column the width left after the spinner and the 16dp gap, so
        // long strings wrap inside the banner.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // This second line is the same for every stage.
            Text(stringResource(R.string.transfer_progress_wait), color = Color.White, fontSize = 14.sp)
        }
    }
}
