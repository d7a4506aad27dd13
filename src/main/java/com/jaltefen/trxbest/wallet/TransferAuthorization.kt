/*
 * Shows a PIN dialog before a transfer. Each key press goes through onDigit, and the sixth digit
 * starts a background check in a coroutine. That check leads to onAuthorized or to the wrong-PIN
 * message. The shared pin, busy and failed states drive the keypad and the cancel button. While
 * busy is true, the keypad, the cancel button and outside dismissal are all blocked.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * The per-transfer authorization dialog: the PIN is asked for again right before a transfer goes out.
 *
 * Six digits are checked with [PinGate.verifyInBackground]. The correct code calls [onAuthorized] and
 * nothing else — the caller then signs and broadcasts. A failed check leaves the dialog open to retry;
 * cancel calls [onCancel].
 *
 * The dialog cannot be dismissed or cancelled while a check is in flight, so the outcome can always be
 * acted on.
 */
@Composable
fun TransferAuthorization(
    gate: PinGate,
    onCancel: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Resources are read from the current context so each string lookup below can use them.
    val resources = LocalContext.current.resources

    // Holds zero to six digits; it is reset after every check, pass or fail.
    var pin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Stays true only until the next key press, so the wrong-PIN message clears as soon as the
    // user starts retyping.
    var failed by remember { mutableStateOf(false) }

    // Clears the entry and the busy flag before calling onCancel, and is rebuilt whenever a new
    // onCancel is passed in.
    val reset =
        remember(onCancel) {
            {
                pin = ""
                busy = false
                onCancel()
            }
        }
    val scope = rememberPinTaskScope(reset)

    // Busy is a state delegate read when the lambda runs, not when it is built. So back presses
    // and outside taps are ignored while a check is in flight.
    val dismiss =
        remember(onCancel) {
            { if (!busy) onCancel() }
        }
    // Turning off the platform width lets the Surface decide the width: full width up to 400dp,
    // minus 16dp padding.
    Dialog(
        onDismissRequest = dismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth().padding(16.dp),
            shape = MaterialTheme.shapes.extraLarge,
        ) {
            Column(
                modifier =
                    Modifier
                        .testTag("transfer_pin")
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    resources.getString(R.string.enter_pin_confirm),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(28.dp))

                val onDigit =
                    remember(scope, gate, onAuthorized) {
                        { digit: String ->
                            failed = false
                            // On an empty pin, dropLast(1) returns an empty string, so backspace
                            // does nothing.
                            if (digit == "⌫") {
                                pin = pin.dropLast(1)
                            } else if (pin.length < 6) {
                                pin += digit
                                if (pin.length == 6) {
                                    // The attempt is copied first because the finally block clears
                                    // pin while verification may still be reading it.
                                    val attempt = pin
                                    busy = true
                                    scope.launch {
                                        try {
                                            if (gate.verifyInBackground(attempt)) {
                                                onAuthorized()
                                            } else {
                                                failed = true
                                            }
                                        } finally {
                                            pin = ""
                                            busy = false
                                        }
                                    }
                                }
                            }
                        }
                    }
                // The filled count drives the dot display, and the description gives the same
                // count for accessibility.
                PinKeypad(
                    filled = pin.length,
                    pinDescription = resources.getString(R.string.pin_digits_entered, pin.length),
                    enabled = !busy,
                    error = if (failed) resources.getString(R.string.wrong_pin) else "",
                    onKey = onDigit,
                )

                Spacer(Modifier.height(12.dp))
                // Calls onCancel directly rather than reset, and is disabled while a check runs.
                TextButton(onClick = onCancel, enabled = !busy) { Text(resources.getString(R.string.cancel)) }
            }
        }
    }
}
