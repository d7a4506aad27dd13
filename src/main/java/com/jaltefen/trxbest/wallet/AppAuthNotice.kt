/*
 * Banner for an app authentication problem: nothing while the state carries no code; otherwise
 * the message for the code, the install id (or that it is missing) and a button that copies it,
 * so support can find this install.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
fun AppAuthNotice(state: AppAuthState) {
    val code = state.code ?: return
    val clipboard = LocalClipboardManager.current
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().testTag("app_auth_notice")) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(when (code) {
                "install_disabled", "attestation_failed" -> R.string.app_auth_disabled
                "pending_approval" -> R.string.app_auth_pending
                "identity_recovery_required" -> R.string.app_auth_recovery
                else -> R.string.app_auth_unavailable
            }))
            val installId = state.installId
            if (installId == null) {
                Text(stringResource(R.string.app_auth_id_missing))
            } else {
                Text(stringResource(R.string.app_auth_id_value, installId))
                TextButton(onClick = { clipboard.setText(AnnotatedString(installId)) }) {
                    Text(stringResource(R.string.app_auth_copy_id))
                }
            }
        }
    }
}
