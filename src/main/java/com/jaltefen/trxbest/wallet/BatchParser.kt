/*
 * Turns pasted batch text, one transfer per line, into entries and per-line errors. parseAll
 * gathers every problem, while parse throws only the first one in line order.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress

import java.math.BigDecimal

object BatchParser {
    const val example = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH, 10\nTLrSC2eFiCKP7UdPWzFjLXVrAEzHqeR78f, 2.5"

    /**
     * Runs of ASCII or full-width commas and semicolons, tabs or spaces count as a single
     * separator.
     */
    private val separators = Regex("""[,，;；\t ]+""")
    /**
     * Matches amounts with seven or more fraction digits, used to report a precision error instead
     * of a generic one.
     */
    private val decimal = Regex("""[0-9]+\.[0-9]{7,}""")


    data class Report(val entries: List<BatchEntry>, val errors: List<BatchInputError>)

    /**
     * Errors are in line order and the batch-size error is added last, so it is thrown only when
     * no line failed.
     */
    fun parse(input: String): List<BatchEntry> {
        val report = parseAll(input)
        report.errors.firstOrNull()?.let { throw it }
        return report.entries
    }

    fun parseAll(input: String): Report {
        val entries = ArrayList<BatchEntry>()
        val errors = ArrayList<BatchInputError>()
        val addresses = linkedSetOf<String>()

        // Line numbers are 1-based and blank lines still count, so reported numbers match the
        // pasted text.
        input.lineSequence().forEachIndexed { index, raw ->
            val lineNumber = index + 1
            val line = raw.trim()
            if (line.isEmpty()) return@forEachIndexed

            val parts = line.split(separators)
            val addressIndex = parts.indexOfFirst { TronAddress.isValid(it) }
            if (addressIndex < 0) {
                // Lines with nothing address-like or numeric, such as headers, are skipped
                // silently.
                if (parts.any { looksLikeAddress(it) || looksNumeric(it) }) {
                    errors += BatchInputError(lineNumber, "第 $lineNumber 行地址无效")
                }
                return@forEachIndexed
            }

            val address = parts[addressIndex]
            // The amount is the first numeric-looking part after the address, so text in between
            // is ignored.
            val numericText = parts.drop(addressIndex + 1).firstOrNull(::looksNumeric).orEmpty()
            val amount = try {
                TokenAmount.raw(numericText)
            } catch (error: IllegalArgumentException) {
                // For example, 1.1234567 keeps scale 7 after stripping and gets the precision
                // error, while 1.5000000 strips to scale 1 and gets the generic one.
                errors += if (decimal.matches(numericText) && BigDecimal(numericText).stripTrailingZeros().scale() > 6) {
                    BatchAmountPrecisionException(lineNumber, error)
                } else {
                    BatchInputError(lineNumber, "第 $lineNumber 行金额无效")
                }
                return@forEachIndexed
            }
            // The first occurrence of an address is kept, and later ones are errors. Bad amounts
            // are reported before duplicates.
            if (!addresses.add(address)) {
                errors += BatchInputError(lineNumber, "第 $lineNumber 行地址重复")
                return@forEachIndexed
            }
            entries += BatchEntry(address, amount)
        }
        if (entries.size > 20) errors += BatchInputError(0, "每批最多 20 笔")
        return Report(entries, errors)
    }

    private fun looksLikeAddress(value: String) =
        value.startsWith('T') && value.length in 30..40 && value.all { it.isLetterOrDigit() }

    /**
     * Leading signs and dots are ignored, so "-5" and ".5" look numeric.
     */
    private fun looksNumeric(value: String) =
        value.trimStart('+', '-', '.').firstOrNull()?.isDigit() == true
}
