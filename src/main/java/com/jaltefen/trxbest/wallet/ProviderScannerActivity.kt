package com.jaltefen.trxbest.wallet

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.jaltefen.trxbest.device.QrCamera
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Reads one provider QR code with the camera and returns its text as the result. */
class ProviderScannerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(ExtraTitle)
        lifecycleScope.launch {
            setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_TEXT, QrCamera.scans.first()))
            finish()
        }
    }

    companion object {
        const val ExtraAllowLan = "allow_lan"
        const val ExtraRequireSignature = "require_signature"
        const val ExtraTitle = "title"
    }
}
