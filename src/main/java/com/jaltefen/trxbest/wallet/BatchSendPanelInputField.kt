/*
 * Renders the multi-line monospace batch input and reports a parse failure to analytics when the
 * field loses focus after being edited. Each keystroke writes the text into inputState and sets
 * inputEditedState. The focus handler clears that flag, so one round of edits yields at most one
 * BATCH_PARSE_FAIL event. The error comes from the parsed report the caller passes in; no parsing
 * happens here.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun ColumnScope.BatchSendPanelInputField(
    parsed: BatchParser.Report,
    editable: Boolean,
    inputState: MutableState<String>,
    inputEditedState: MutableState<Boolean>,
) {
    val input = inputState.value
    // 失焦时若输入被改过且非空，上报首个解析错误的原因
    val onFocus = { focus: FocusState ->
        if (!focus.isFocused && inputEditedState.value) {
            // The flag is cleared before the blank check, so emptying the field and leaving it
            // still resets the flag without sending an event.
            inputEditedState.value = false
            // Reads inputState at blur time rather than the captured input value, so it reflects
            // the latest text.
            if (inputState.value.isNotBlank()) {
                parsed.errors.firstOrNull()?.let {
                    WalletAnalytics.track(
                        AnalyticsEvent.BATCH_PARSE_FAIL,
                        AnalyticsKey.REASON to batchParseAnalyticsReason(it)
                    )
                }
            }
        }
    }
    // Typing is blocked when editable is false, and keyboard autocorrect is off so typed entries
    // are not rewritten.
    BasicTextField(
        value = input,
        onValueChange = { value ->
            inputState.value = value
            inputEditedState.value = true
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("batch_input")
            .onFocusChanged(onFocus),
        enabled = editable,
        textStyle = TextStyle(
            fontFamily = FontFamily.Monospace
        ),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
        minLines = 6,
    )
}
