/*
 * Fetches a TRON wallet's confirmed history over HTTP and turns the JSON replies into
 * ChainHistoryRecord values. load makes three requests: native transactions, USDT TRC-20 transfers
 * and incoming internal transactions. It parses each list on its own, then merges them newest
 * first. Every request goes through request, which uses the injected transport when one is given
 * and otherwise opens an HttpURLConnection. contractTransfer separately looks up one transaction's
 * info and sums the native TRX that its internal calls delivered to an address. All amounts arrive
 * as raw integer strings and are scaled down by six decimals.
 */
package com.jaltefen.trxbest.wallet.chain

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * When transport is non-null it handles every request, and apiKey and baseUrl are not consulted.
 */
class ChainHistoryClient(
    private val network: TronNetwork,
    private val apiKey: String? = null,
    private val baseUrl: String = network.baseUrl,
    private val transport: TronRequestTransport? = null,
) {
    /**
     * The address is validated before any request. Each request passes fresh through, and any
     * failed request throws, so the caller gets either the full merged list or an exception.
     */
    fun load(address: String, fresh: Boolean = false): List<ChainHistoryRecord> {
        require(TronAddress.isValid(address)) { "无效钱包地址" }
        val encoded = URLEncoder.encode(address, "UTF-8")
        val native = get(
            "/v1/accounts/$encoded/transactions?limit=30&only_confirmed=true",
            fresh,
        )
        val trc20 = get(
            "/v1/accounts/$encoded/transactions/trc20" +
                    "?limit=30&only_confirmed=true&contract_address=${network.usdtContract}",
            fresh,
        )

        // The sort is stable, so records with equal timestamps stay in list order: native, then
        // TRC-20, then internal. One txID can appear in more than one list; the keySuffix values
        // ("call", "in", or empty) differ between them.
        return (nativeTransfers(native, address) + trc20Transfers(trc20, address) +
                internalTransfers(address, fresh))
            .sortedByDescending { it.timestampMs }
    }

    /**
     * The reply must have a top-level "data" array, otherwise getJSONArray throws.
     */
    private fun get(path: String, fresh: Boolean = false): JSONArray =
        request(path, fresh = fresh).getJSONArray("data")

    private fun request(path: String, body: JSONObject? = null, fresh: Boolean = false): JSONObject {
        // The transport path picks GET or POST the same way the HTTP path does, by whether a body
        // is present, and its returned string must parse as a JSON object.
        transport?.let {
            return JSONObject(it.request(if (body == null) "GET" else "POST", path,
                body?.toString(), fresh))
        }
        // Paths start with '/', so trimming the base URL's trailing slashes keeps a double slash
        // out of the URL.
        val connection = URL(baseUrl.trimEnd('/') + path)
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            if (!apiKey.isNullOrBlank()) {
                connection.setRequestProperty("TRON-PRO-API-KEY", apiKey)
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written and the stream closed before responseCode is read, which is
                // what sends the request.
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // A non-2xx status throws with the code and its body is never read; the finally block
            // still disconnects.
            if (connection.responseCode !in 200..299) error("历史查询失败（HTTP ${connection.responseCode}）")
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only the first contract in raw_data and the first entry in ret are examined for each
     * transaction.
     */
    private fun nativeTransfers(data: JSONArray, address: String): List<ChainHistoryRecord> =
        buildList {
            for (index in 0 until data.length()) {
                val item = data.optJSONObject(index) ?: continue
                val contract = item.optJSONObject("raw_data")
                    ?.optJSONArray("contract")
                    ?.optJSONObject(0)
                    ?: continue
                val type = contract.optString("type")
                val succeeded = item.optJSONArray("ret")?.optJSONObject(0)
                    ?.optString("contractRet") == "SUCCESS"
                if (!succeeded) continue
                val value = contract.optJSONObject("parameter")?.optJSONObject("value")
                    ?: continue
                val ownerHex = value.optString("owner_address")
                // The owner must be 41-prefixed hex, or the transaction is skipped.
                val owner = hexToBase58(ownerHex) ?: continue
                // Each pair holds the record kind and the name of the top-level transaction field
                // that carries the amount. That field is read from item, not from the contract
                // value.
                val special = when (type) {
                    "WithdrawBalanceContract" -> HistoryKind.REWARD to "withdraw_amount"
                    "WithdrawExpireUnfreezeContract" -> HistoryKind.UNSTAKE to "withdraw_expire_amount"
                    "UnfreezeBalanceContract" -> HistoryKind.UNSTAKE to "unfreeze_amount"
                    "CancelAllUnfreezeV2Contract" -> HistoryKind.UNSTAKE to "withdraw_expire_amount"
                    else -> null
                }
                val tx = item.optString("txID")
                val timestamp = item.optLong("block_timestamp")
                if (tx.isBlank() || timestamp <= 0) continue
                if (special != null) {
                    val amount = rawAmount(item.opt(special.second)?.toString(), 6)
                        ?: continue
                    // Reward and unstake records are kept only when the wallet itself is the
                    // owner. They are shown as incoming to the owner with a blank sender.
                    if (owner != address || amount.signum() <= 0) continue
                    add(ChainHistoryRecord(
                        txID = tx,
                        symbol = "TRX",
                        amount = amount,
                        direction = HistoryDirection.INCOMING,
                        from = "",
                        to = owner,
                        timestampMs = timestamp,
                        kind = special.first,
                    ))
                    continue
                }
                if (type != "TransferContract" && type != "TriggerSmartContract") continue
                val contractCall = type == "TriggerSmartContract"
                // For a contract trigger the counterparty is the contract address and the amount
                // is call_value; for a plain transfer they are to_address and amount.
                val toHex = value.optString(if (contractCall) "contract_address" else "to_address")
                val to = hexToBase58(toHex) ?: continue
                if (owner != address && to != address) continue
                // For example, an amount of "1500000" becomes 1.5 TRX.
                val amount = rawAmount(value.opt(if (contractCall) "call_value" else "amount")
                    ?.toString(), 6) ?: continue
                // Contract triggers without a TRX call value are skipped.
                if (contractCall && amount.signum() <= 0) continue
                // OUTGOING wins whenever the wallet is the owner, so a transfer to itself counts
                // as outgoing.
                add(ChainHistoryRecord(
                    txID = tx,
                    symbol = "TRX",
                    amount = amount,
                    direction = if (owner == address) HistoryDirection.OUTGOING
                        else HistoryDirection.INCOMING,
                    from = owner,
                    to = to,
                    timestampMs = timestamp,
                    kind = if (contractCall) HistoryKind.CONTRACT else HistoryKind.TRANSFER,
                    keySuffix = if (contractCall) "call" else "",
                ))
            }
        }

    /**
     * Only Transfer events of this network's USDT contract whose decimals read as "6" are kept;
     * other tokens in the reply are dropped.
     */
    private fun trc20Transfers(data: JSONArray, address: String): List<ChainHistoryRecord> =
        buildList {
            for (index in 0 until data.length()) {
                val item = data.optJSONObject(index) ?: continue
                if (item.optString("type") != "Transfer") continue
                val token = item.optJSONObject("token_info") ?: continue
                if (token.optString("address") != network.usdtContract) continue
                if (token.optString("decimals") != "6") continue
                val from = item.optString("from")
                val to = item.optString("to")
                // from and to are compared to the wallet address as given, with no hex conversion.
                if (from != address && to != address) continue
                val hash = item.optString("transaction_id")
                val timestamp = item.optLong("block_timestamp")
                val amount = rawAmount(item.optString("value"), 6) ?: continue
                if (hash.isBlank() || timestamp <= 0) continue
                add(ChainHistoryRecord(
                    txID = hash,
                    symbol = "USDT",
                    amount = amount,
                    direction = if (from == address) HistoryDirection.OUTGOING
                        else HistoryDirection.INCOMING,
                    from = from,
                    to = to,
                    timestampMs = timestamp,
                ))
            }
        }

    // Sums the native TRX a confirmed contract transaction paid to [to] through
    // internal calls; null when nothing was paid.
    fun contractTransfer(
        txID: String,
        to: String,
        fresh: Boolean = false,
    ): ChainHistoryRecord? {
        // The hash must be exactly 64 hex characters in either case.
        require(Regex("(?i)[0-9a-f]{64}").matches(txID)) { "无效交易哈希" }
        require(TronAddress.isValid(to)) { "无效钱包地址" }
        // The info is fetched by POST from the solidity endpoint, which serves confirmed data.
        val info = request(
            "/walletsolidity/gettransactioninfobyid",
            JSONObject().put("value", txID),
            fresh,
        )
        val timestamp = info.optLong("blockTimeStamp")
        // A missing or zero block timestamp, or a FAILED result, yields null.
        if (timestamp <= 0 || info.optString("result") == "FAILED") return null
        // An id that is present must match the requested hash, ignoring case.
        if (info.has("id") && !info.optString("id").equals(txID, ignoreCase = true)) {
            return null
        }
        // The return inside this let exits contractTransfer itself. A receipt without a result
        // field is accepted.
        info.optJSONObject("receipt")?.let { receipt ->
            if (receipt.has("result") && receipt.optString("result") != "SUCCESS") return null
        }
        var amount = BigDecimal.ZERO
        var from = ""
        val internal = info.optJSONArray("internal_transactions") ?: return null
        for (index in 0 until internal.length()) {
            val item = internal.optJSONObject(index) ?: continue
            if (item.optBoolean("rejected")) continue
            // The recipient may be hex or base58; an unparsable one becomes null and never
            // matches.
            val recipient = chainAddress(item.optString("transferTo_address"))
            if (recipient != to) continue
            val information = item.optJSONArray("callValueInfo") ?: continue
            for (child in 0 until information.length()) {
                val call = information.optJSONObject(child) ?: continue
                if (call.has("tokenId")) continue // verify only native TRX
                val value = rawAmount(call.opt("callValue")?.toString(), 6) ?: continue
                if (value.signum() <= 0) continue
                amount = amount.add(value)
                // The sender is the caller of the first internal call that paid a positive amount;
                // later callers are ignored.
                if (from.isEmpty()) from = chainAddress(item.optString("caller_address")).orEmpty()
            }
        }
        // For example, matching calls of 1000000 and 500000 sum to 1.5 TRX; a sum of zero yields
        // null.
        if (amount.signum() <= 0) return null
        return ChainHistoryRecord(
            txID = txID,
            symbol = "TRX",
            amount = amount,
            direction = HistoryDirection.INCOMING,
            from = from,
            to = to,
            timestampMs = timestamp,
            kind = HistoryKind.CONTRACT,
            keySuffix = "in",
        )
    }

    // Incoming internal TRX transfers, summed into one record per transaction.
    private fun internalTransfers(address: String, fresh: Boolean): List<ChainHistoryRecord> {
        val response = get(
            "/v1/accounts/$address/internal-transactions" +
                "?limit=200&only_confirmed=true&only_to=true",
            fresh,
        )
        // LinkedHashMap keeps hashes in first-seen order. A repeated hash adds to the amount and
        // keeps the first sender, but takes the timestamp of the latest entry.
        val records = LinkedHashMap<String, ChainHistoryRecord>()
        for (index in 0 until response.length()) {
            val item = response.optJSONObject(index) ?: continue
            val data = item.optJSONObject("data") ?: continue
            val incoming = chainAddress(item.optString("to_address")) ?: continue
            val sender = chainAddress(item.optString("from_address")) ?: continue
            val hash = item.optString("tx_id")
            val timestamp = item.optLong("block_timestamp")
            // The amount is read from data.call_value._, and entries without it are skipped.
            val amount = rawAmount(
                data.optJSONObject("call_value")?.opt("_")?.toString(),
                6,
            ) ?: continue
            if (data.optBoolean("rejected")) continue
            // Only transfers into the wallet from some other address count.
            if (incoming != address || sender == address) continue
            if (hash.isBlank() || timestamp <= 0 || amount.signum() <= 0) continue
            val same = records[hash]
            records[hash] = ChainHistoryRecord(
                txID = hash,
                symbol = "TRX",
                amount = (same?.amount ?: BigDecimal.ZERO).add(amount),
                direction = HistoryDirection.INCOMING,
                from = same?.from ?: sender,
                to = incoming,
                timestampMs = timestamp,
                kind = HistoryKind.CONTRACT,
                keySuffix = "in",
            )
        }
        return records.values.toList()
    }

    /**
     * Converts 41-prefixed hex and passes through a value that is already a valid address;
     * anything else gives null.
     */
    private fun chainAddress(value: String): String? =
        hexToBase58(value) ?: value.takeIf { TronAddress.isValid(it) }

    private fun rawAmount(raw: String?, decimals: Int): BigDecimal? {
        // Only plain unsigned digit strings are accepted, so signs, decimal points, exponents and
        // blank strings give null.
        if (raw == null || Regex("[0-9]+").matches(raw).not()) return null
        return runCatching {
            // Shifting by six places turns "1" into 0.000001.
            BigDecimal(raw).movePointLeft(decimals)
        }.getOrNull()
    }

    private fun hexToBase58(hex: String): String? {
        // The hex must be "41" followed by 40 hex digits, which is 21 bytes.
        if (Regex("41[0-9a-fA-F]{40}").matches(hex).not()) return null
        val decoded = runCatching {
            // Hex pairs above 7f become negative bytes through toByte; the bit pattern is kept.
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }.getOrNull() ?: return null
        return TronAddress.encode(decoded)
    }
}
