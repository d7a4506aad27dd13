/*
 * Turns TronGrid's JSON replies into AccountSnapshot and ResourceSnapshot values with org.json and
 * keeps no state. account reads the TRX balance and one TRC20 holding, whose contract the caller
 * names. Both amounts come back in whole units, six decimal places left of the raw integers.
 * resources subtracts used amounts from limits and clamps each at zero.
 */
package com.jaltefen.trxbest.wallet.chain

import java.math.BigDecimal
import org.json.JSONObject

/** Reads TronGrid's account and account-resource replies into snapshots. */
internal object TronGridParser {
    /** `/v1/accounts/{address}`: an empty data list means the account is not activated yet. */
    fun account(response: String, usdtContract: String): AccountSnapshot {
        val json = JSONObject(response)
        // A reply without "success" counts as success. Only an explicit false throws
        // IllegalStateException. A reply missing "data" throws from getJSONArray instead.
        check(json.optBoolean("success", true)) { "账户查询失败" }
        // An empty data list gives an inactive snapshot with both amounts 0.000000 (scale 6).
        val account = json.getJSONArray("data").optJSONObject(0)
            ?: return AccountSnapshot(false, BigDecimal.ZERO.setScale(6), BigDecimal.ZERO.setScale(6))
        var usdt = BigDecimal.ZERO
        val tokens = account.optJSONArray("trc20")
        // Each trc20 entry is an object keyed by contract address. Entries without the given
        // contract are skipped, and a later match overwrites an earlier one. For example,
        // [{"X":"5"},{usdtContract:"12345678"}] yields 12.345678 after the shift.
        for (index in 0 until (tokens?.length() ?: 0)) {
            val raw = tokens?.optJSONObject(index)?.optString(usdtContract)?.takeIf { it.isNotEmpty() } ?: continue
            usdt = BigDecimal(raw)
        }
        // The balance is read as an integer and shifted six places. Example: 1500000 becomes
        // 1.500000. A missing balance reads as 0.
        return AccountSnapshot(true, BigDecimal(account.optLong("balance")).movePointLeft(6), usdt.movePointLeft(6))
    }

    /** `/wallet/getaccountresource`: absent fields are zero; used amounts never exceed limits. */
    fun resources(response: String): ResourceSnapshot {
        val json = JSONObject(response)
        val freeLimit = json.optLong("freeNetLimit")
        val stakedLimit = json.optLong("NetLimit")
        val energyLimit = json.optLong("EnergyLimit")
        // Example: freeNetLimit 600 with freeNetUsed 650 gives 0 free bandwidth, not -50.
        // bandwidthTotal still adds the unclamped limits.
        val free = (freeLimit - json.optLong("freeNetUsed")).coerceAtLeast(0)
        val staked = (stakedLimit - json.optLong("NetUsed")).coerceAtLeast(0)
        return ResourceSnapshot(
            bandwidthAvailable = free + staked,
            bandwidthTotal = freeLimit + stakedLimit,
            energyAvailable = (energyLimit - json.optLong("EnergyUsed")).coerceAtLeast(0),
            energyTotal = energyLimit,
            freeBandwidthAvailable = free,
            stakedBandwidthAvailable = staked,
        )
    }
}
