/*
 * Unread support replies for the settings badge. Opening the chat (observe) marks everything read;
 * the count is kept in private preferences so the badge survives a restart.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SupportUnread {
    private val mutableCount = MutableStateFlow(0)
    val count: StateFlow<Int> = mutableCount

    fun observe(context: Context) {
        context.getSharedPreferences("support_crisp", Context.MODE_PRIVATE).edit().putInt("unread", 0).apply()
        mutableCount.value = 0
    }
}
