/*
 * The receive screen: the wallet address as a QR code and as text with a copy button, and on Nile
 * the warning that only test funds arrive there.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun ReceivePanel(address: String, nileFliggy: Boolean, onBack: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // A requested size of 0 makes ZXing return the matrix at its natural module count plus its
    // default margin. Keying `remember` on `address` re-encodes only when the address changes.
    val matrix = remember(address) { QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 0, 0) }
    // This is read here because `stringResource` is composable and cannot be called inside the
    // `semantics` lambda.
    val qrDescription = stringResource(R.string.receive_qr_description)
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.receive))
        Canvas(Modifier.size(220.dp).background(Color.White).testTag("receive_qr").semantics { contentDescription = qrDescription }) {
            // Each module gets a square cell of the canvas width divided by the matrix width. A
            // 29-module matrix on the 220.dp square gets cells of about 7.6.dp, and the matrix is
            // as tall as it is wide, so rows match columns.
            val cell = size.width / matrix.width
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Only set modules are painted black; unset ones show the white background given
                // to the canvas.
                if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
        Text(address, modifier = Modifier.testTag("receive_address"))
        // The copied text is exactly the address string shown above.
        TextButton(onClick = { clipboard.setText(AnnotatedString(address)) }) {
            WalletCopyIcon()
            Text(stringResource(R.string.copy_receiving_address), modifier = Modifier.padding(start = 8.dp))
        }
        // The red warning depends only on `nileFliggy` as passed in; the address and QR code are
        // the same either way.
        if (nileFliggy) Text(stringResource(R.string.testnet_receive_warning), color = Color(0xFFC93333))
    }
}
