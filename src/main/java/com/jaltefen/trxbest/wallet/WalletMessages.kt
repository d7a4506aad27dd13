/*
 * Turns wallet messages into localized text by exact string comparison against a fixed table,
 * where each known message selects one string resource. Two messages carry a number, so they are
 * recognized by pattern and the number is passed to the resource as a format argument. Any message
 * that matches neither the table nor a pattern is returned as given, so callers always get
 * displayable text. The second function only forwards to the extension and is exported under a
 * distinct JVM name for callers that cannot use extension syntax.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources

// Maps known wallet messages to localized strings; unknown messages are returned unchanged.
fun Resources.walletMessage(message: String): String = when (message) {
    "能量不足：自动租赁尚未验收，暂不能发送 USDT" -> getString(R.string.energy_insufficient_rental_unverified)
    "能量不足；自动租赁未完成验证，不能发送 USDT" -> getString(R.string.energy_insufficient_unverified)
    "当前能量不足，不能继续转账" -> getString(R.string.energy_insufficient_continue)
    "能量已充足，无须付租金" -> getString(R.string.energy_already_sufficient)
    "能量尚未到账，禁止发送原交易" -> getString(R.string.energy_not_received)
    "租赁能量已过期" -> getString(R.string.rental_energy_expired)
    "租赁能量已过一小时，须重新发起" -> getString(R.string.rental_hour_expired)
    "租赁转账未通过端到端验收" -> getString(R.string.rental_transfer_unverified)
    "Nile 资金功能尚未通过端到端验收" -> getString(R.string.nile_funds_unverified)
    "仅支持在已验证签名组件上执行 Nile 测试网交易" -> getString(R.string.nile_verified_only)
    "广播状态未知，不可重复发送" -> getString(R.string.broadcast_unknown_no_repeat)
    "广播结果未知，请查询链上记录，切勿重复转账" -> getString(R.string.broadcast_unknown_check_chain)
    "租赁付款链上失败，禁止继续转账" -> getString(R.string.rental_payment_failed)
    "付款时间缺失，禁止继续" -> getString(R.string.payment_time_missing)
    "私钥与钱包地址不匹配" -> getString(R.string.private_key_address_mismatch)
    "私钥不在曲线有效范围" -> getString(R.string.private_key_out_of_range)
    "交易时间校验失败，请开启手机自动日期和时间后重试" -> getString(R.string.transaction_time_invalid)
    "链上交易失败" -> getString(R.string.history_chain_failed)
    "链上拒绝交易" -> getString(R.string.transaction_rejected)
    "租赁付款哈希不可替换" -> getString(R.string.rental_hash_immutable)
    "付款交易哈希不一致" -> getString(R.string.rental_hash_mismatch)
    "付款未确认或结果未知，禁止再次付款" -> getString(R.string.payment_unconfirmed)
    "租赁付款结果未知且已过一小时，禁止再次付款；先核查链上付款结果" -> getString(R.string.rental_expired_unknown)
    "未找到已提交的交易" -> getString(R.string.history_transaction_missing)
    "链上状态未确认，禁止重复广播" -> getString(R.string.chain_unconfirmed_no_rebroadcast)
    "恢复需重新预估并再次由用户发起，不会自动转账" -> getString(R.string.transfer_resume_requires_user)
    "转账哈希不可替换" -> getString(R.string.transfer_hash_immutable)
    "交易内容校验失败，已阻止签名" -> getString(R.string.transaction_verification_failed)
    "合约交易构建失败" -> getString(R.string.contract_build_failed)
    "节点未返回有效交易" -> getString(R.string.invalid_node_transaction)
    "无效 TRON 地址" -> getString(R.string.invalid_tron_address)
    "无效钱包地址" -> getString(R.string.invalid_wallet_address)
    "金额必须大于零" -> getString(R.string.amount_positive)
    "金额最多支持六位小数" -> getString(R.string.amount_decimal_limit)
    "金额超出范围" -> getString(R.string.amount_out_of_range)
    "每批最多 20 笔" -> getString(R.string.batch_limit)
    "无效收款地址" -> getString(R.string.invalid_receiving_address)
    "收款地址无效" -> getString(R.string.invalid_recipient)
    "无效闪租收款地址" -> getString(R.string.invalid_rental_address)
    "能量估算结果无效" -> getString(R.string.invalid_energy_estimate)
    "能量估算失败，不能发送" -> getString(R.string.energy_estimation_failed)
    "供应商不支持本次所需倍数" -> getString(R.string.provider_multiplier_unsupported)
    "官方配置不能从本地加载" -> getString(R.string.invalid_official_configuration)
    "读取 PIN 失败，请重试" -> getString(R.string.pin_read_failed)
    "PIN 必须为 6 位数字" -> getString(R.string.pin_six_digits)
    "保存 PIN 失败，请重试" -> getString(R.string.pin_save_failed)
    "缺少钱包密钥" -> getString(R.string.wallet_key_missing)
    "PIN 码错误,请重试。" -> getString(R.string.wrong_pin_retry)
    "两次输入不一致,请重新设置。" -> getString(R.string.pin_mismatch)
    "PIN 错误" -> getString(R.string.wrong_pin)
    "保存网络失败，请重试" -> getString(R.string.network_save_failed)
    "保存当前钱包失败" -> getString(R.string.current_wallet_save_failed)
    "钱包密钥缺失，无法解密，请使用离线备份恢复" -> getString(R.string.wallet_key_recovery_needed)
    "钱包密钥与地址不一致，禁止签名" -> getString(R.string.signing_key_mismatch)
    "密钥数据损坏" -> getString(R.string.key_data_corrupt)
    "加密密钥已丢失" -> getString(R.string.encryption_key_lost)
    "本地加密数据无法解密；请使用离线备份，切勿视为空钱包" -> getString(R.string.local_data_unreadable)
    "本地加密数据无法解密，请妥善保管离线备份，勿清除应用数据" -> getString(R.string.local_decryption_failed)
    "钱包" -> getString(R.string.wallet)
    "钱包已存在" -> getString(R.string.wallet_exists)
    "同一笔转账仍在处理中，先查链上状态，禁止重复发起" -> getString(R.string.transfer_still_pending)
    "同一地址不得重复" -> getString(R.string.duplicate_address)
    "签名交易 ID 不匹配" -> getString(R.string.signed_id_mismatch)
    "状态不允许自动重试或重复付款" -> getString(R.string.retry_not_allowed)
    "租赁付款交易 ID 未记录：不可重付" -> getString(R.string.rental_id_missing)
    "Nile 闪租（测试配置）" -> getString(R.string.nile_test_provider)
    "请更新系统 WebView" -> getString(R.string.update_webview)
    "请更新系统 WebView 后再使用钱包" -> getString(R.string.webview_update_required)
    "single_quote_changed" -> getString(R.string.single_quote_changed)
    "single_insufficient_balance" -> getString(R.string.single_insufficient_balance)
    else -> {
        // Reached only when no table entry equals the message exactly. matchEntire requires the
        // whole message to fit the pattern, so extra text before or after it, or a different space
        // around the number, makes this null. Both regexes are compiled again on each call that
        // reaches this branch.
        val lineMatch = Regex("第 ([0-9]+) 行地址无效").matchEntire(message)
        // The parentheses here are the full-width forms, so a message written with ASCII
        // parentheses does not match and falls through unchanged. Only decimal digits are
        // captured, and the label "HTTP" and its following space must be present exactly.
        val httpMatch = Regex("历史查询失败（HTTP ([0-9]+)）").matchEntire(message)
        // Because each pattern must cover the entire message and the fixed texts differ, at most
        // one match is non-null, so the order of these checks does not change the result.
        when {
            // Example: "第 12 行地址无效" captures "12", and 12 is supplied as the integer argument of
            // invalid_address_line. A digit run too long for Int makes toInt throw
            // NumberFormatException rather than returning the message.
            lineMatch != null -> getString(R.string.invalid_address_line, lineMatch.groupValues[1].toInt())
            // Example: "历史查询失败（HTTP 503）" captures "503", and 503 becomes the integer argument of
            // history_http_failed. The same toInt limit on very long digit runs applies here.
            httpMatch != null -> getString(R.string.history_http_failed, httpMatch.groupValues[1].toInt())
            else -> message
        }
    }
}

/** The same mapping for callers that pass the resources as an argument. */
@JvmName("walletMessageOf")
fun walletMessage(resources: Resources, message: String): String = resources.walletMessage(message)
