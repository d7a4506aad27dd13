/*
 * Renders a full-screen PIN change screen whose state lives in a ChangePinFlow built from the
 * gate's background verify and set operations and the back callback. The composable only reads
 * flow fields (step, input, error, saveError, busy) and forwards keypad taps to flow.delete, or to
 * flow.append inside the scope from rememberPinTaskScope. During VERIFY_CURRENT it shows a prompt
 * and any error. In the other steps it shows a shield badge, a set or confirm title and either the
 * error or a recovery description. Below sit a six-dot indicator and a left-to-right numeric
 * keypad, and a dialog appears while flow.saveError is non-null.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
internal fun ChangePinPanel(gate: PinGate, onBack: () -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    // Keyed on gate, so a new flow with fresh state is built only when a different gate instance
    // arrives; ordinary recompositions keep the same flow and its typed input.
    val flow = remember(gate) {
        ChangePinFlow(gate::verifyInBackground, gate::setInBackground, onBack)
    }
    // Coroutine scope used for the append calls below; flow::reset is handed to it.
    val scope = rememberPinTaskScope(flow::reset)
    // True only for the current-PIN step; it picks the layout branch and the column spacing (24dp
    // here, 28dp otherwise).
    val changeStep = flow.step == ChangePinStep.VERIFY_CURRENT
    val activeBlue = Color(0xFF0088FF)
    // Sentinel for the backspace key. Real keys are 0 to 9, so -1 cannot collide with a digit, and
    // null in the key rows marks an empty cell.
    val deleteKey = -1
    val errorColor = Color(0xFFFF3B30)

    // The dialog exists only while saveError is non-null. Both outside dismissal and OK call
    // dismissSaveError, so it disappears once the flow clears that field.
    flow.saveError?.let { error ->
        AlertDialog(
            onDismissRequest = flow::dismissSaveError,
            confirmButton = {
                TextButton(onClick = flow::dismissSaveError) { Text(resources.getString(R.string.ok)) }
            },
            title = { Text(resources.getString(R.string.error)) },
            text = { Text(walletMessage(resources, error)) },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Fixed 88dp header. The back button is pinned to the start edge and the title is centered
        // in the whole box, independent of the button's width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp)
                    .shadow(12.dp, CircleShape)
                    .background(Color.White, CircleShape),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                    contentDescription = resources.getString(R.string.back),
                    modifier = Modifier.size(34.dp),
                    tint = Color(0xFF1C1C1E),
                )
            }
            Text(
                text = resources.getString(R.string.change_pin),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The weight takes whatever height the header leaves, and BoxWithConstraints exposes it as
        // maxHeight for the scrolling column.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // verticalScroll gives unbounded height, which weights cannot use. heightIn(min =
            // maxHeight) followed by height(IntrinsicSize.Min) sets the column to the larger of
            // its content height and the viewport. On tall screens the weighted spacers then share
            // the surplus, and on short screens the column simply scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy((if (changeStep) 24 else 28).dp),
            ) {
                // Current-PIN step: a plain title 40dp from the top, with no badge or description.
                if (changeStep) {
                    Text(
                        text = resources.getString(R.string.enter_current_pin),
                        modifier = Modifier.padding(top = 40.dp),
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shown only when the flow reports an error; otherwise nothing takes its
                    // place.
                    flow.error?.let { error ->
                        Text(
                            text = walletMessage(resources, error),
                            color = errorColor,
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    // Zero-height weighted spacer. With the spacers further down, it splits
                    // leftover height so the badge, title and dots sit lower on tall screens.
                    Spacer(Modifier.height(0.dp).weight(1f))
                    // The 20dp lock is drawn centered on top of the 44dp shield. Both are
                    // decorative, hence the null descriptions.
                    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Outlined.Shield,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            tint = activeBlue,
                        )
                        Icon(
                        imageVector = Icons.Outlined.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = activeBlue,
                        )
                    }
                    // Only the CONFIRM step gets the confirm title; any other non-verify step
                    // shows the set-PIN title.
                    Text(
                        text = resources.getString(
                            if (flow.step == ChangePinStep.CONFIRM) R.string.confirm_pin else R.string.set_pin,
                        ),
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // An error replaces the recovery description and turns the text red; with no
                    // error the description is gray.
                    Text(
                        text = flow.error?.let { walletMessage(resources, it) }
                            ?: resources.getString(R.string.pin_recovery_description),
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = if (flow.error != null) errorColor else Color(0xFF8E8E93),
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // The dots are unlabeled boxes, so the row carries one spoken description built
                // from the number of digits entered.
                Row(
                    modifier = Modifier.semantics {
                        contentDescription =
                            resources.getString(R.string.pin_digits_entered, flow.input.length)
                    },
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Always six dots, whatever the input length. For example, with 3 digits and
                    // an error, dots 0 to 2 are red and 3 to 5 gray; with 3 digits and no error, 0
                    // to 2 are blue.
                    repeat(6) { index ->
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .background(
                                    when {
                                        index < flow.input.length && flow.error != null -> errorColor
                                        index < flow.input.length -> activeBlue
                                        else -> Color(0xFFD1D1D6)
                                    },
                                    CircleShape,
                                ),
                        )
                    }
                }
                // Weighted spacer that pushes the keypad toward the bottom when there is spare
                // height.
                Spacer(Modifier.height(0.dp).weight(1f))
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Forces left-to-right so the keypad keeps 1-2-3 order and the backspace on
                    // the right even in right-to-left locales.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Bottom row: a blank cell, 0, then backspace.
                    val rows = listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(null, 0, deleteKey))
                    rows.forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { digit ->
                                if (digit == null) {
                                    // Same 76dp as a key, so 0 stays in the middle column.
                                    Spacer(Modifier.size(76.dp))
                                } else {
                                    Box(
                                        modifier = Modifier
                                            .size(76.dp)
                                            .clip(CircleShape)
                                            .background(Color(0xFFF2F2F7))
                                            .clickable(enabled = !flow.busy, role = Role.Button) {
                                                // Keys stop responding while flow.busy. Delete runs
                                                // directly, while append is launched in the scope so
                                                // it runs inside a coroutine.
                                                if (digit == deleteKey) {
                                                    flow.delete()
                                                } else {
                                                    scope.launch { flow.append(digit) }
                                                }
                                            },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The backspace key shows an icon with a spoken label;
                                        // digit keys show their number as text.
                                        if (digit == deleteKey) {
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Outlined.Backspace,
                                                contentDescription = resources.getString(R.string.delete),
                                                modifier = Modifier.size(28.dp),
                                                tint = Color.Black,
                                            )
                                        } else {
                                            Text(
                                                text = digit.toString(),
                                                color = Color.Black,
                                                fontSize = 28.sp,
                                                fontWeight = FontWeight.Medium,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                }
                // Keeps at least 20dp below the keypad and takes a share of any extra height.
                Spacer(Modifier.heightIn(min = 20.dp).weight(1f))
            }
        }
    }
}
