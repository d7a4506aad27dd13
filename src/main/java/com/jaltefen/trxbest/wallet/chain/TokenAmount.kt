/*
 * Converts a decimal string to an integer count of millionths, rejecting bad formats, overflow and
 * zero.
 */
package com.jaltefen.trxbest.wallet.chain

import java.math.BigDecimal

/** 代币最小单位换算（精确小数 ×10^6 转整数，绝不经过 Double）。 */
object TokenAmount {
    /** 金额字符串 → 最小单位（×10^6）；非法格式 / 超出范围 / 非正数抛异常。 */
    fun raw(value: String): Long {
        require(value.matches(Regex("[0-9]+(\\.[0-9]{1,6})?"))) { "金额最多支持六位小数" }
        val raw = try {
            // For example "1.5" becomes 1500000; values beyond Long range throw.
            BigDecimal(value).movePointRight(6).longValueExact()
        } catch (e: ArithmeticException) {
            throw IllegalArgumentException("金额超出范围", e)
        }
        require(raw > 0) { "金额必须大于零" }
        return raw
    }
}
