/*
 * Shows a PIN lock screen that collects up to six keypad digits and, on the sixth, checks them
 * through gate.verifyInBackground from a coroutine. The suspend helper returns an empty string on
 * success, after calling onUnlocked, or a message for a wrong PIN or an IllegalStateException. The
 * screen keeps that string as its error state. While a check runs, busy disables the keypad, and
 * the finally block clears the PIN whatever the outcome.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * An empty result means success, because the caller stores the result directly as its error text.
 */
internal suspend fun unlockWithPin(gate: PinGate, pin: String, onUnlocked: () -> Unit): String {
    return try {
        if (gate.verifyInBackground(pin)) {
            // The callback runs inside the try, so an IllegalStateException thrown by onUnlocked
            // also becomes the decryption message.
            onUnlocked()
            ""
        } else {
            "PIN 错误"
        }
    } catch (e: CancellationException) {
        // CancellationException is an IllegalStateException; let cancellation propagate.
        throw e
    } catch (e: IllegalStateException) {
        "本地加密数据无法解密，请妥善保管离线备份，勿清除应用数据"
    }
}

@Composable
fun LockPanel(gate: PinGate, onUnlocked: () -> Unit) {
    val resources = LocalContext.current.resources
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberPinTaskScope {
        pin = ""
        error = ""
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(28.dp))
        Text("♙", color = Color(0xFF078EFA), fontSize = 45.sp)
        Spacer(Modifier.height(24.dp))
        Text(resources.getString(R.string.enter_pin), fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(28.dp))
        // The error is passed through walletMessage only when non-empty, so an empty string shows
        // no message.
        PinKeypad(
            filled = pin.length,
            pinDescription = resources.getString(R.string.pin_digits_entered, pin.length),
            enabled = !busy,
            error = if (error.isEmpty()) "" else walletMessage(resources, error),
        ) { value ->
            if (value == "⌫") {
                // dropLast on an empty PIN returns an empty string, so backspace with no digits
                // only clears the error.
                pin = pin.dropLast(1)
                error = ""
            } else if (pin.length < 6) {
                pin += value
                if (pin.length == 6) {
                    // The six digits are copied first because pin is reset in finally while the
                    // check may still be pending.
                    val candidate = pin
                    // Set before launching so the keypad accepts nothing more until the check
                    // ends.
                    busy = true
                    scope.launch {
                        try {
                            error = unlockWithPin(gate, candidate, onUnlocked)
                        } finally {
                            // Runs on success, wrong PIN, caught exception or cancellation alike.
                            pin = ""
                            busy = false
                        }
                    }
                }
            }
        }
    }
}
