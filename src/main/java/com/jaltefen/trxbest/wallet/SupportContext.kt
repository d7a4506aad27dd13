/*
 * Builds a flat set of support attributes from a snapshot: segment tags plus string, integer and
 * boolean maps. When the snapshot carries a problem transfer on the same network, extra issue
 * fields are added. writeTo pushes everything through caller-supplied setters, so the context does
 * not depend on how the receiver stores attributes.
 */
package com.jaltefen.trxbest.wallet

import java.math.BigDecimal
import java.time.Instant

data class SupportContext(
    val segments: List<String>,
    val strings: Map<String, String>,
    val integers: Map<String, Long>,
    val booleans: Map<String, Boolean>
) {
    /**
     * Returns this unchanged unless the issue is on the same network and in the rental timeout,
     * retryable fee-pay or failed state. Otherwise it adds issue keys and two segments, the second
     * chosen by isFeePay.
     */
    private fun withIssue(issue: PendingTransfer?, network: String): SupportContext {
        if (issue == null || issue.network != network ||
            issue.state !in setOf(TransferState.RENTAL_TIMEOUT, TransferState.FEEPAY_RETRYABLE, TransferState.FAILED)) return this
        val values = strings.toMutableMap().apply {
            // Shortens the sender address to its first 5 and last 4 characters, so a 34-character
            // address becomes 12 characters with "..." in between.
            put("issue_wallet", "${issue.sender.take(5)}...${issue.sender.takeLast(4)}")
            put("issue_state", issue.state.name.lowercase())
            put("issue_token", issue.token)
            put("issue_amount", issue.amount)
            put("issue_created_at", Instant.ofEpochMilli(issue.createdAt).toString())
            issue.transferTxID?.let { put("issue_transfer_tx", it) }
            (issue.rentalTxID ?: issue.promoClaimTxId)?.let { put("issue_rental_tx", it) }
            (issue.feePayOrderId ?: issue.originalOrderId)?.let { put("issue_feepay_order", it) }
            issue.feeTxID?.let { put("issue_fee_tx", it) }
            // Only failure reasons shaped like feepay_ followed by 1 to 40 lowercase letters,
            // digits or underscores are sent; any other text is dropped.
            issue.failureReason?.takeIf { it.matches(Regex("feepay_[a-z0-9_]{1,40}")) }?.let { put("issue_failure", it) }
            // Converts sun to TRX by setting the scale to six decimals, so 1500000 becomes
            // "1.500000".
            issue.rentalPaidSun?.let { put("issue_rental_paid_trx", BigDecimal.valueOf(it, 6).toPlainString()) }
        }
        val numbers = integers.toMutableMap().apply {
            put("issue_energy_needed", issue.energyNeeded.toLong())
        }
        return copy(
            segments = segments + listOf("transfer-issue", if (issue.isFeePay) "usdt-fee" else "energy-rental"),
            strings = values,
            integers = numbers
        )
    }

    fun writeTo(
        setSegments: (List<String>) -> Unit,
        setString: (String, String) -> Unit,
        setInt: (String, Int) -> Unit,
        setBool: (String, Boolean) -> Unit
    ) {
        setSegments(segments)
        strings.forEach { (key, value) -> setString(key, value) }
        // Values that fit in an Int go through setInt. Larger ones, such as a Long above
        // 2147483647, are sent as strings so nothing is truncated.
        integers.forEach { (key, value) -> if (value in Int.MIN_VALUE..Int.MAX_VALUE.toLong()) setInt(key, value.toInt()) else setString(key, value.toString()) }
        booleans.forEach { (key, value) -> setBool(key, value) }
    }

    companion object {
        fun make(snapshot: SupportSnapshot): SupportContext {
            val segmentValues = listOf("android", "wallet", snapshot.network)
            val strings = mutableMapOf(
                "app_version" to "${snapshot.appVersion} (${snapshot.build})",
                "platform" to "Android",
                "os_version" to snapshot.systemVersion,
                "device_model" to snapshot.deviceModel,
                "language" to snapshot.language,
                "network" to snapshot.network,
                "trx_balance" to balanceBucket(snapshot.trxBalance),
                "usdt_balance" to balanceBucket(snapshot.usdtBalance)
            )
            snapshot.installId?.let { strings["install_id"] = it }
            // Missing energy or bandwidth is reported as -1, so the key is still present.
            val integers = mapOf(
                "wallet_count" to snapshot.walletCount.toLong(),
                "energy_available" to (snapshot.energyAvailable ?: -1L),
                "bandwidth_available" to (snapshot.bandwidthAvailable ?: -1L),
                "provider_official_count" to snapshot.officialProviderCount.toLong(),
                "provider_custom_count" to snapshot.customProviderCount.toLong()
            )
            val booleans = mapOf(
                "has_recovery_phrase" to snapshot.hasRecoveryPhrase,
                "push_enabled" to snapshot.pushEnabled,
                "biometrics_enabled" to false,
                "energy_covers_usdt_transfer" to ((snapshot.energyAvailable ?: 0L) >= 65_000L)
            )
            return SupportContext(segmentValues, strings, integers, booleans).withIssue(snapshot.issue, snapshot.network)
        }

        fun nickname(installId: String?, tokenId: String): String {
            // Uses the last 6 characters of a non-empty install id, and otherwise the first 6
            // characters of tokenId.
            val token = if (installId.isNullOrEmpty()) tokenId.take(6) else installId.takeLast(6)
            return "TRXBest Android · $token"
        }

        /**
         * Sorts a balance into coarse ranges whose lower bounds are inclusive, so 10 gives
         * "10-100" and 1000 gives ">1000".
         */
        fun balanceBucket(value: BigDecimal?): String = when {
            value == null -> "unknown"
            value <= BigDecimal.ZERO -> "0"
            value < BigDecimal.ONE -> "<1"
            value < BigDecimal.TEN -> "1-10"
            value < BigDecimal("100") -> "10-100"
            value < BigDecimal("1000") -> "100-1000"
            else -> ">1000"
        }
    }
}
