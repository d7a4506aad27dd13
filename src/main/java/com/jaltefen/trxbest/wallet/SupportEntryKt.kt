@file:JvmName("SupportEntryKt")

package com.jaltefen.trxbest.wallet

import android.content.Context
import java.util.UUID

// 不使用硬件标识或跨安装追踪标识, 卸载/清数据后重新生成。
@Synchronized
fun supportTokenId(context: Context): String {
    val preferences = context.getSharedPreferences("support_crisp", Context.MODE_PRIVATE)
    // A blank saved value counts as missing and is regenerated.
    val saved = preferences.getString("token_id", null)?.takeIf { it.isNotBlank() }
    if (saved != null) return saved

    val generated = UUID.randomUUID().toString()
    // The write is synchronous; a failed save throws, so an unsaved id is never returned.
    check(preferences.edit().putString("token_id", generated).commit())
    return generated
}
