/*
 * Two Compose screens for backing up a recovery phrase, both taking the phrase as one
 * space-separated string and showing its words as tiles, three to a row. The first shows the words
 * in their original order, each with a one-based position number, between warning texts, and
 * reports the user's acknowledgement through onConfirm. The second asks for the word at a given
 * position and offers every word sorted alphabetically as a clickable tile, passing the chosen
 * word to onPickWord. Neither screen checks the choice or keeps state: the caller supplies
 * wordIndex, step and wrongWord and decides what a pick means.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared tile background for both grids, so word tiles look the same on the display and
 * confirmation screens.
 */
private val gray                 = Color(0xFFF1F2F6)

@Composable
fun OnboardingMnemonicContent(
    mnemonic: String?,
    onConfirm: () -> Unit
) {
    val context = LocalContext.current
    Column(
        modifier            = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text     = context.resources.getString(R.string.recovery_phrase_warning),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFFFF4E9))
                .padding(14.dp),
            color    = Color(0xFFE78D2F),
            fontSize = 14.sp
        )

        // A null phrase gives an empty list, so the grid renders no rows while the warnings and
        // button still show.
        val words = mnemonic?.split(" ") ?: emptyList()
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // chunked(3) makes rows of three; the last row holds whatever is left, for example one
            // word when there are 13.
            words.chunked(3).forEachIndexed { chunkIndex, rowWords ->
                Row(
                    modifier            = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment   = Alignment.Top
                ) {
                    // n turns the row and column back into a one-based position: the second word
                    // of the third row is 2 * 3 + 1 + 1 = 8, matching its place in the phrase.
                    rowWords.forEachIndexed { idx, word ->
                        val n = chunkIndex * 3 + idx + 1
                        // weight(1f) splits each row's width evenly among its tiles, so a short
                        // last row stretches its tiles wider rather than leaving empty columns.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(gray)
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment     = Alignment.CenterVertically
                        ) {
                            Text(
                                text     = "$n. ",
                                color    = Color.Gray,
                                fontSize = 12.sp
                            )
                            Text(
                                text       = word,
                                fontSize   = 15.sp,
                                fontFamily = FontFamily.Monospace,
                                softWrap   = true
                            )
                        }
                    }
                }
            }
        }

        Text(context.resources.getString(R.string.no_screenshot_cloud), color = Color.Gray, fontSize = 12.sp)

        Spacer(modifier = Modifier.height(24.dp))
        // The button only forwards the tap; nothing here confirms that the phrase was actually
        // written down.
        PillButton(context.resources.getString(R.string.backup_written), primary = true, onClick = { onConfirm() })
    }
}

@Composable
fun OnboardingConfirmationContent(
    mnemonic: String?,
    wordIndex: Int,
    step: Int,
    wrongWord: Boolean,
    onPickWord: (String) -> Unit
) {
    val context = LocalContext.current
    Column(
        modifier            = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(32.dp))

        // wordIndex is zero-based and shown one-based, so wordIndex 4 asks for word 5.
        Text(context.resources.getString(R.string.select_word, wordIndex + 1), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // wrongWord comes from the caller; this screen only shows the message and never sets or
        // clears the flag.
        if (wrongWord) ErrorText(R.string.wrong_word)

        Spacer(modifier = Modifier.height(26.dp))

        // Sorting uses the strings' natural order, so tile order does not follow phrase order and
        // cannot hint at the requested position. A word that occurs twice yields two tiles that
        // report the same string.
        val sorted = (mnemonic?.split(" ") ?: emptyList()).sorted()
        Column(
            modifier            = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Same three-per-row layout as the display screen, but without position numbers, since
            // the sorted order has no relation to the phrase order.
            sorted.chunked(3).forEach { rowWords ->
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment     = Alignment.Top
                ) {
                    // Each tile reports only the word's text, not its place in the grid, so the
                    // caller must compare it against the phrase itself.
                    rowWords.forEach { word ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(gray)
                                .clickable { onPickWord(word) }
                                .padding(8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text  = word,
                                fontSize = 16.sp,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))
        // The denominator is fixed at 3, while step is whatever the caller passes and is not
        // range-checked here.
        Text("$step/3", color = Color.Gray)
    }
}
