/*
 * Checks that an unsigned TRON transaction matches one expected TRX or USDT transfer, and rewrites
 * its expiration for fee payment. verify decodes raw_data_hex and requires txID to equal its
 * SHA-256. It then walks the nested protobuf layers with Fields, each layer against its own
 * field-to-wire-type schema. forFeePay runs verify, splices a new expiration varint into the raw
 * bytes, recomputes txID and verifies the patched copy again. Every failed check throws
 * TransactionVerificationException with a short check label.
 */
package com.jaltefen.trxbest.wallet.chain

import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject

/**
 * Проверяет неподписанную транзакцию TRON на соответствие ожидаемому переводу.
 * Строгая схема разбора запрещает неизвестные и повторные поля.
 */
object TransactionVerifier {
    /**
     * Cap on field 18 that only forFeePay applies; it is stricter than the 1..100_000_000 range
     * verify accepts for USDT calls.
     */
    const val FEE_PAY_LIMIT_SUN: Long = 50_000_000
    /**
     * At 300_000 ms this stays inside the 600_000 ms timestamp-to-expiration window that verify
     * enforces.
     */
    const val FEE_PAY_LIFETIME_MS: Long = 5 * 60_000
    /**
     * Expiration may differ from now by at most two hours, in either direction.
     */
    private const val MAX_FUTURE_SKEW_MS = 2 * 60 * 60_000L
    private const val MAX_HEX_CHARS = 65_536

    /**
     * Top-level raw_data schema mapping field number to wire type, 0 for varint and 2 for
     * length-delimited; any field not listed is rejected.
     */
    private val transactionSchema = mapOf(
        1 to 2, 3 to 0, 4 to 2, 8 to 0, 11 to 2, 14 to 0, 18 to 0,
    )

    fun forFeePay(
        transaction: JSONObject,
        owner: String,
        recipient: String,
        amountRaw: Long,
        usdtContract: String,
        now: Long = System.currentTimeMillis(),
    ): JSONObject {
        verify(transaction, owner, recipient, amountRaw, "USDT", usdtContract, now)
        val original = transaction.getString("raw_data_hex")
        val source = hex(original)
        val fields = Fields(source, transactionSchema)
        ensure(fields.number(18) <= FEE_PAY_LIMIT_SUN, "feeLimit")
        // Срок действия переписывается прямо в raw_data, после чего txID пересчитывается.
        val timestamp = fields.optionalNumber(14) ?: now
        // addExact throws on overflow instead of wrapping; a timestamp of 1_000_000 gives
        // 1_300_000.
        val expiration = Math.addExact(timestamp, FEE_PAY_LIFETIME_MS)
        val range = fields.expirationRange ?: fail("expiration")
        // The new varint may differ in length from the old one, since field 8 is top-level and no
        // enclosing length prefix needs adjusting.
        val patched = source.copyOfRange(0, range.first) +
            varint(expiration) +
            source.copyOfRange(range.last + 1, source.size)
        // Parsing the serialized text gives a separate object, so the caller's transaction is not
        // modified.
        val updated = JSONObject(transaction.toString())
        updated.optJSONObject("raw_data")?.put("expiration", expiration) ?: fail("malformed")
        updated.put("raw_data_hex", hexString(patched))
        updated.put("txID", hexString(MessageDigest.getInstance("SHA-256").digest(patched)))
        // The second pass confirms that the new txID and the rewritten expiration still pass every
        // check.
        verify(updated, owner, recipient, amountRaw, "USDT", usdtContract, now)
        return updated
    }

    fun verify(
        transaction: JSONObject,
        owner: String,
        recipient: String,
        amountRaw: Long,
        token: String,
        usdtContract: String,
        now: Long = System.currentTimeMillis(),
    ): String {
        val raw = transaction.opt("raw_data_hex") as? String ?: fail("malformed")
        val payload = hex(raw)
        val declared = (transaction.opt("txID") as? String ?: fail("malformed")).lowercase(Locale.ROOT)
        val actual = MessageDigest.getInstance("SHA-256").digest(payload)
        ensure(declared == hexString(actual), "txID")
        ensure(!transaction.has("signature"), "signature")
        ensure(amountRaw > 0 && token in setOf("TRX", "USDT"), "amount")

        val tx = Fields(payload, transactionSchema)
        // Field 1 must be exactly 2 bytes and field 4 exactly 8.
        ensure(tx.bytes(1).size == 2 && tx.bytes(4).size == 8, "reference")
        val expiration = tx.number(8)
        val timestamp = tx.optionalNumber(14) ?: now
        // With timestamp 1_000, expiration 601_000 passes and 601_001 fails.
        ensure(timestamp > 0 && expiration > timestamp && expiration - timestamp <= 600_000, "expiration")
        ensure(now > 0L && if (expiration >= now) expiration - now <= MAX_FUTURE_SKEW_MS else now - expiration <= MAX_FUTURE_SKEW_MS, "expiration")
        // Contract layer: field 5, reported as permission, must be absent or zero.
        val contract = Fields(tx.bytes(11), mapOf(1 to 0, 2 to 2, 5 to 0))
        ensure((contract.optionalNumber(5) ?: 0L) == 0L, "permission")
        // Any wrapper: field 1 holds the type URL, field 2 the encoded contract body.
        val any = Fields(contract.bytes(2), mapOf(1 to 2, 2 to 2))
        val nativeToken = token == "TRX"
        // Type 1 pairs with TransferContract and 31 with TriggerSmartContract, matching the URL
        // checked next.
        ensure(contract.number(1) == if (nativeToken) 1L else 31L, "contractType")
        val expectedUrl = "type.googleapis.com/protocol." +
            if (nativeToken) "TransferContract" else "TriggerSmartContract"
        ensure(any.bytes(1).contentEquals(expectedUrl.toByteArray()), "contractType")

        if (nativeToken) {
            val body = Fields(any.bytes(2), mapOf(1 to 2, 2 to 2, 3 to 0))
            ensure(body.bytes(1).contentEquals(address(owner)), "owner")
            ensure(body.bytes(2).contentEquals(address(recipient)), "recipient")
            ensure(body.number(3) == amountRaw, "amount")
            ensure((tx.optionalNumber(18) ?: 0L) == 0L, "feeLimit")
            return declared
        }

        val body = Fields(
            any.bytes(2),
            mapOf(1 to 2, 2 to 2, 3 to 0, 4 to 2, 5 to 0, 6 to 0),
        )
        ensure(body.bytes(1).contentEquals(address(owner)), "owner")
        ensure(body.bytes(2).contentEquals(address(usdtContract)), "contract")
        listOf(3, 5, 6).forEach { ensure((body.optionalNumber(it) ?: 0L) == 0L, "callValue") }
        // Call data must equal the fixed prefix plus the encoded recipient and amount byte for
        // byte, so any other call is rejected.
        val transferData = "a9059cbb" + TronTransferCodec.trc20Parameter(recipient, amountRaw)
        ensure(body.bytes(4).contentEquals(hex(transferData)), "transferData")
        ensure(tx.number(18) in 1..100_000_000, "feeLimit")
        return declared
    }

    private fun address(value: String): ByteArray = TronAddress.payload(value) ?: fail("address")

    /**
     * Emits 7-bit groups low first, setting the high bit while more follow; 300 encodes as 0xAC
     * 0x02.
     */
    private fun varint(value: Long): ByteArray {
        val out = ByteArray(9)
        var remaining = value
        var index = 0
        do {
            var next = (remaining and 0x7F).toInt()
            remaining = remaining ushr 7
            if (remaining != 0L) next = next or 0x80
            out[index++] = next.toByte()
        } while (remaining != 0L)
        return out.copyOf(index)
    }

    /**
     * Allows only non-empty, even-length hex within MAX_HEX_CHARS, so a decoded payload is at most
     * 32_768 bytes.
     */
    private fun hex(value: String): ByteArray {
        ensure(
            value.isNotEmpty() && value.length <= MAX_HEX_CHARS &&
                value.length % 2 == 0 && value.all { it.digitToIntOrNull(16) != null },
            "malformed",
        )
        return ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun hexString(value: ByteArray): String =
        value.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

    private fun ensure(valid: Boolean, check: String) {
        if (!valid) fail(check)
    }

    private fun fail(check: String): Nothing = throw TransactionVerificationException(check)

    /**
     * Parses one protobuf message level in a single pass during construction. Each field may
     * appear once, with the wire type its schema names. Varints go to numbers and length-delimited
     * values to blobs.
     */
    private class Fields(data: ByteArray, schema: Map<Int, Int>) {
        private var pos = 0
        private val numbers = LinkedHashMap<Int, Long>()
        private val blobs = LinkedHashMap<Int, ByteArray>()
        var expirationRange: IntRange? = null
            private set

        init {
            val seen = mutableSetOf<Int>()
            while (pos < data.size) {
                val key = readVarint(data)
                ensure(key ushr 3 in 1L..0x1FFF_FFFFL, "malformed")
                val field = (key ushr 3).toInt()
                val kind = (key and 7L).toInt()
                ensure(schema[field] == kind && seen.add(field), "malformed")
                when (kind) {
                    0 -> {
                        val start = pos
                        numbers[field] = readVarint(data)
                        // Byte span of field 8's value without its key, which forFeePay replaces.
                        if (field == 8) expirationRange = start until pos
                    }
                    2 -> {
                        val length = readVarint(data)
                        ensure(length <= data.size - pos, "malformed")
                        blobs[field] = data.copyOfRange(pos, pos + length.toInt())
                        pos += length.toInt()
                    }
                    else -> fail("malformed")
                }
            }
        }

        // Reads at most 9 bytes; a multi-byte value ending in 0x00, such as 0x80 0x00, is
        // rejected.
        private fun readVarint(data: ByteArray): Long {
            var result = 0L
            repeat(9) { index ->
                ensure(pos < data.size, "malformed")
                val next = data[pos++].toInt() and 0xFF
                result = result or ((next and 0x7F).toLong() shl (index * 7))
                if (next and 0x80 == 0) {
                    ensure(index == 0 || next != 0, "malformed")
                    return result
                }
            }
            fail("malformed")
        }

        // bytes and number fail on a missing field, while optionalNumber returns null.
        fun bytes(field: Int) = blobs[field] ?: fail("malformed")
        fun number(field: Int) = numbers[field] ?: fail("malformed")
        fun optionalNumber(field: Int) = numbers[field]
    }
}
