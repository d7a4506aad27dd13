/*
 * Full-screen QR scanner for a recipient: each decoded text is read as a payment URI or a plain
 * address for the network; a match goes to onAddress, anything else shows the invalid-code line
 * and scanning goes on until the user closes it.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jaltefen.trxbest.device.QrCamera
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import com.jaltefen.trxbest.wallet.chain.TronPaymentURI

/**
 * onAddress runs once for every valid code scanned while the dialog is open. Closing the scanner
 * after a match is left to the caller.
 */
@Composable
fun TransferScanner(network: TronNetwork, onClose: () -> Unit, onAddress: (TronPaymentURI) -> Unit) {
    // This reflects only the latest scan. A failed scan sets it, and the next valid one clears it.
    var invalid by remember { mutableStateOf(false) }
    // The long-lived collector reads the newest onAddress through this state. A caller passing a
    // fresh lambda on recomposition does not restart the collection.
    val deliver by rememberUpdatedState(onAddress)
    // The effect is keyed on network alone. Switching networks cancels the collection and starts
    // it again, so codes are always parsed for the current network. Leaving the composition stops
    // it.
    LaunchedEffect(network) {
        QrCamera.scans.collect { text ->
            val payment = TronPaymentURI.parse(text, network)
            // invalid is updated before delivery, so a successful scan also clears an earlier
            // error line.
            invalid = payment == null
            if (payment != null) deliver(payment)
        }
    }
    // Both a system dismiss and the Cancel button only call onClose. The dialog stays up until the
    // caller stops composing it.
    Dialog(onDismissRequest = onClose) {
        Surface(Modifier.fillMaxSize().testTag("transfer_scanner"), color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.transfer_scan), style = MaterialTheme.typography.titleLarge)
                // The error line appears after a scan fails to parse and stays until a later scan
                // succeeds.
                if (invalid) Text(stringResource(R.string.transfer_scan_invalid), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}
