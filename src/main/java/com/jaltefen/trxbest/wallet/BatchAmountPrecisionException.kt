/*
 * Reports the input line whose amount failed to parse, and keeps the parse error as its cause.
 */
package com.jaltefen.trxbest.wallet

/** 批量输入中某一行的金额无效。 */
class BatchAmountPrecisionException(line: Int, cause: IllegalArgumentException) :
    BatchInputError(line, "第 $line 行金额无效") {
    init { initCause(cause) }
}
