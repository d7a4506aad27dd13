/*
 * Compose building blocks for a screen that lists energy providers: a titled white card group, one
 * row per managed provider, and an error dialog for failed saves. ProviderGroup wraps the rows
 * that callers pass in as its content lambda. ProviderRow reports toggles and edit taps through
 * callbacks and keeps only a short-lived "copied" flag of its own. Provider data comes in through
 * ManagedProvider and its provider field. The provider state itself is changed only by the caller.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.text.NumberFormat
import kotlinx.coroutines.delay

/**
 * Colors shared by the provider composables; providerGray is used below for secondary text and
 * ProviderBlue for the edit icon.
 */
val ProviderBackground = Color(0xFFF2F2F7)
val providerGray = Color(0xFF8E8E93)
val ProviderYellow = Color(0xFFFFF3C4)
val ProviderBlue = Color(0xFF0088FF)

@Composable
fun ProviderGroup(
    title: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Stacks an optional header, the card and an optional footnote, 10dp apart. A null title or
    // subtitle leaves out that text entirely rather than showing an empty line.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = providerGray,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Color.White
        ) {
            // The caller's content runs in a plain Column inside the rounded Surface, so rows
            // stack with no spacing and are clipped to the card corners.
            Column(
                content = content
            )
        }
        if (subtitle != null) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = providerGray,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
    }
}

@Composable
fun ProviderRow(
    entry: ManagedProvider,
    onEdit: (() -> Unit)? = null,
    onEnabled: (Boolean) -> Unit
) {
    val energyProvider = entry.provider
    val clipboard = LocalClipboardManager.current
    // Keyed on the deposit address, so if the row recomposes with a different address the flag
    // starts false again and a checkmark is not carried over to another address.
    var copied by remember(energyProvider.depositAddress) { mutableStateOf(false) }
    // Reset the copied indicator after a short delay.
    LaunchedEffect(copied) {
        // The effect restarts each time copied changes. After 1500 ms it sets false, which
        // relaunches the effect with nothing to do. A second tap while the flag is already true
        // does not change the key, so the timer is not extended.
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // Official entries on the NILE network show the localized test-provider label instead of the
    // stored name. The same label serves as the switch's accessibility description.
    val displayName = if (entry.isOfficial && entry.network == TronNetwork.NILE) {
        stringResource(R.string.nile_test_provider)
    } else {
        energyProvider.name
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = displayName,
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            val copyAddressDescription = stringResource(R.string.copy_address, energyProvider.depositAddress)
            // The whole address line is the click target, at least 48dp tall. Its semantics give
            // screen readers the full address while the visible text is shortened.
            Row(
                modifier = Modifier
                    .testTag("provider_copy_${entry.id}")
                    .semantics { contentDescription = copyAddressDescription }
                    .clickable {
                        clipboard.setText(AnnotatedString(energyProvider.depositAddress))
                        copied = true
                    }
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Shows the first and last six characters. For an address "ABCDEFGHIJKLMNOP" the
                // text is "ABCDEF...KLMNOP". Addresses of twelve characters or fewer have
                // overlapping halves.
                Text(
                    text = "${energyProvider.depositAddress.take(6)}...${energyProvider.depositAddress.takeLast(6)}",
                    color = providerGray,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                )
                // The content description is set only once copied, so the default copy icon stays
                // decorative and adds nothing beyond the row's own description.
                Icon(
                    imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                    contentDescription = if (copied) stringResource(R.string.copied) else null,
                    modifier = Modifier.size(14.dp),
                    tint = if (copied) Color(0xFF30C759) else providerGray
                )
            }
            // Uses the first locale of the current configuration so digit grouping follows the
            // user's language. For example, 65000 prints as "65,000" in English.
            val numberLocale = LocalConfiguration.current.locales[0]
            val formattedEnergy = NumberFormat.getIntegerInstance(numberLocale).format(energyProvider.energyPerUnit)
            Text(
                text = stringResource(R.string.provider_rate, energyProvider.priceTrx, formattedEnergy),
                color = providerGray,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.width(10.dp))
        // The edit button appears only when the caller supplies onEdit; otherwise the switch sits
        // right after the spacer.
        if (onEdit != null) {
            IconButton(
                onClick = onEdit,
                modifier = Modifier.testTag("provider_edit_${entry.id}")
            ) {
                Icon(Icons.Outlined.Edit, contentDescription = null, tint = ProviderBlue)
            }
        }
        // The switch shows entry.isEnabled and moves only when the caller passes back an updated
        // entry after onEnabled.
        Switch(
            checked = entry.isEnabled,
            onCheckedChange = onEnabled,
            modifier = Modifier
                .testTag("provider_toggle_${entry.id}")
                .semantics { contentDescription = displayName },
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF30C759))
        )
    }
}

@Composable
fun ProviderSaveError(onDismiss: () -> Unit) {
    val resources = LocalContext.current.resources
    // Both the OK button and an outside tap or back press call onDismiss, so the caller's flag
    // controls whether the dialog stays visible.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(resources.getString(R.string.ok)) }
        },
        title = { Text(resources.getString(R.string.error)) },
        text = { Text(resources.getString(R.string.provider_save_failed)) }
    )
}
