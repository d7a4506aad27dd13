package com.jaltefen.trxbest.wallet

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Renders the OK label of a text button. */
class OkButtonLabel(private val context: Context) {
    /** Renders the OK label of a text button. */
    @Composable operator fun invoke(scope: RowScope) { Text(context.getString(R.string.ok)) }
}
