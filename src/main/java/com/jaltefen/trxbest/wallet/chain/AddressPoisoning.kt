/*
 * Spots poisoning signs: two distinct valid addresses sharing the first three and last four
 * characters, or dust below 0.0001 for TRX and 0.00001 for other symbols.
 */
package com.jaltefen.trxbest.wallet.chain

import java.math.BigDecimal

object AddressPoisoning {

    /**
     * Lookalike keeps the reference address it resembles.
     */
    sealed interface Warning {
        data object DustSender : Warning
        data class Lookalike(val reference: String) : Warning
    }

    /** 首尾相同、中间不同的地址（中毒相似地址特征） */
    fun looksAlike(first: String, second: String): Boolean =
        first != second &&
            TronAddress.isValid(first) && TronAddress.isValid(second) &&
            first.take(3) == second.take(3) && first.takeLast(4) == second.takeLast(4)

    /** 粉尘转账阈值（USDT:0.00001 / TRX:0.0001） */
    fun isDust(record: ChainHistoryRecord): Boolean =
        record.amount < if (record.symbol == "TRX") BigDecimal("0.0001") else BigDecimal("0.00001")
}
