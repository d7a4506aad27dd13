/*
 * Renders a stateless Compose form that imports a wallet from a recovery phrase or a private key,
 * or upgrades a watch-only address when watchAddress is non-null. Every value arrives as a
 * parameter, and each edit or tap goes back through the on* callbacks. The caller therefore owns
 * the mode, the secret, the name and the validation state, and must pass new values in for the
 * screen to change. While isValidating is true, the watch link, mode toggle and secret field are
 * disabled and the submit button shows a validating label. The error text comes from a structured
 * ImportProblem first and falls back to errorRes, and it is scrolled into view each time it
 * changes.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Background of the selected mode segment; the unselected segment stays white, so the two look
 * apart only by this tint and the font weight.
 */
private val gray = Color(0xFFF1F2F6)

/**
 * A non-null watchAddress switches the form to upgrade mode. That hides the watch link and the
 * name field, shows the address, relabels the submit button and tags it "upgrade_submit".
 * isRecoveryPhrase picks which mode segment and prompt are shown.
 */
@Composable
fun OnboardingImportContent(
    isRecoveryPhrase: Boolean,
    secret: String,
    name: String,
    isValidating: Boolean,
    errorRes: Int?,
    onMode: (Boolean) -> Unit,
    onSecret: (String) -> Unit,
    onName: (String) -> Unit,
    problem: ImportProblem?,
    watchAddress: String?,
    onWatch: () -> Unit,
    onImport: () -> Unit,
) {
    // All strings are looked up through the context's resources, and some take format arguments
    // further down.
    val context = LocalContext.current
    // imePadding comes before verticalScroll, so the on-screen keyboard shrinks the scrollable
    // viewport instead of covering its lower part, including the error text.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                context.resources.getString(R.string.import_safety_note),
                color = Color.DarkGray,
                fontSize = 13.sp,
                modifier = Modifier.testTag("import_safety_note"),
            )
            // The watch link is offered only when no watch address is being upgraded; otherwise
            // the notice and the monospace address take its place.
            if (watchAddress == null) {
                TextButton(
                    onClick = onWatch,
                    enabled = isValidating.not(),
                    modifier = Modifier.testTag("import_watch_link"),
                ) {
                    Text(context.resources.getString(R.string.import_watch_link), color = transferAccent)
                }
            } else {
                Spacer(Modifier.height(8.dp))
                Text(
                    context.resources.getString(R.string.watch_upgrade_notice),
                    fontSize = 13.sp,
                )
                Text(
                    watchAddress,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Color.White)
                .padding(14.dp),
        ) {
            // Builds two segments from (mode flag, label) pairs: true for recovery phrase, false
            // for private key. The segment whose flag equals isRecoveryPhrase gets the gray
            // background and semibold weight. Tapping a segment calls onMode with its flag even
            // when that segment is already selected.
            listOf(true to context.resources.getString(R.string.recovery_phrase), false to context.resources.getString(R.string.private_key)).forEach { (rec, label) ->
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (isRecoveryPhrase == rec) gray else Color.White)
                        .clickable(enabled = isValidating.not()) { onMode(rec) }
                        .padding(9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        fontWeight = if (isRecoveryPhrase == rec) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        // The prompt follows the current mode, so switching segments changes the label but leaves
        // the secret text untouched.
        Text(
            context.resources.getString(
                if (isRecoveryPhrase) R.string.enter_recovery_phrase else R.string.enter_private_key
            ),
            color = Color.Gray,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp),
        )
        // The field is not single-line and has a 130dp minimum height, so a multi-word phrase
        // wraps instead of scrolling sideways; monospace text keeps the characters of a key
        // aligned.
        BasicTextField(
            value = secret,
            onValueChange = onSecret,
            enabled = isValidating.not(),
            textStyle = TextStyle(fontSize = 17.sp, color = Color.Black, fontFamily = FontFamily.Monospace),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 130.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(22.dp),
        )
        Spacer(Modifier.height(10.dp))
        // The name field is shown only outside upgrade mode. Unlike the secret field, it stays
        // editable while validating.
        if (watchAddress == null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(context.resources.getString(R.string.wallet_name), color = Color.Gray, modifier = Modifier.padding(start = 16.dp))
                BasicTextField(
                    value = name,
                    onValueChange = onName,
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 18.sp, color = Color.Black),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color.White)
                        .padding(18.dp),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(16.dp),
        ) {
            // In upgrade mode the button gets a test tag; otherwise the empty Modifier adds
            // nothing.
            val importButtonTag = if (watchAddress != null) Modifier.testTag("upgrade_submit") else Modifier
            // Label priority is validating, then upgrade, then import. The button is enabled only
            // when not validating and the secret is not blank; for example, "   " keeps it
            // disabled.
            PillButton(
                context.resources.getString(
                    if (isValidating) R.string.validating else if (watchAddress != null) R.string.watch_upgrade else R.string.import_action
                ),
                true,
                isValidating.not() && secret.isNotBlank(),
                importButtonTag,
                { onImport() },
            )
        }
        // This when is used as an expression, so it must cover every ImportProblem case plus null.
        // The specific problems fill their format arguments, for example UnknownWord with a
        // position and a word. errorRes is used only when there is no problem.
        val actionableError = when (problem) {
            is ImportProblem.WordCount -> context.resources.getString(R.string.import_word_count, problem.count)
            is ImportProblem.UnknownWord -> context.resources.getString(R.string.import_unknown_word, problem.position, problem.word)
            ImportProblem.Checksum -> context.resources.getString(R.string.import_checksum)
            is ImportProblem.KeyLength -> context.resources.getString(R.string.import_key_length, problem.length)
            ImportProblem.KeyFormat -> context.resources.getString(R.string.import_key_format)
            null -> errorRes?.let { context.resources.getString(it) }
        }
        if (actionableError != null) {
            // remember sits inside the condition, so the requester exists only while an error is
            // shown and is created again the next time one appears.
            val errorVisibleRequester = remember { BringIntoViewRequester() }
            Text(
                actionableError,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .testTag("import_error_message")
                    .bringIntoViewRequester(errorVisibleRequester)
                    .padding(bottom = 20.dp),
            )
            // Scroll the error into view whenever its text changes.
            LaunchedEffect(actionableError) {
                // bringIntoView suspends until the scroll finishes; a new error text cancels this
                // effect and launches another.
                errorVisibleRequester.bringIntoView()
            }
        }
    }
}
