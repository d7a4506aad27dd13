package com.jaltefen.trxbest.wallet

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A small spinner on the continue button while a transfer runs; its description names the stage. */
@Composable
fun TransferStageIndicator(stage: TransferExecutionStage, contentColor: Color, modifier: Modifier = Modifier) {
    CircularProgressIndicator(
        modifier = modifier.semantics { contentDescription = stage.name },
        color = contentColor,
        strokeWidth = 2.dp,
    )
}
