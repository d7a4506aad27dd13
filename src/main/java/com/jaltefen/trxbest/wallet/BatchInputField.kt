/*
 * Renders a monospace, no-autocorrect text area bound to the caller's input state, and records a
 * batch-parse-failure analytics event when the user leaves the field after editing it. Each
 * keystroke updates the text and sets the edited flag. Losing focus with that flag set clears it,
 * skips blank text, and tracks the failure reason taken from the caller's parse result. The flag
 * limits reporting to one event per edit session, not one per focus change.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/** Raw batch input; a parse failure is reported once the edited field loses focus. */
@Composable
fun ColumnScope.BatchInputField(
    parsed: Result<*>,
    editable: Boolean,
    input: MutableState<String>,
    inputEdited: MutableState<Boolean>,
) {
    BasicTextField(
        value = input.value,
        onValueChange = { input.value = it; inputEdited.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("batch_input")
            .onFocusChanged { focus ->
                val deliberateCommit = !focus.isFocused && inputEdited.value
                // Gaining focus, or losing it with no edits since the last commit, reports
                // nothing.
                if (!deliberateCommit) return@onFocusChanged
                // Cleared before the blank check so that a blank commit also ends the edit
                // session.
                inputEdited.value = false
                if (input.value.isBlank()) return@onFocusChanged
                // A successful parse has no exception, so it sends no event.
                parsed.exceptionOrNull()?.let {
                    WalletAnalytics.track(
                        AnalyticsEvent.BATCH_PARSE_FAIL,
                        AnalyticsKey.REASON to batchParseAnalyticsReason(it),
                    )
                }
            },
        enabled = editable,
        textStyle = TextStyle(fontFamily = FontFamily.Monospace),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
        minLines = 6,
    )
}
