package com.jaltefen.trxbest.wallet.chain

import java.math.BigInteger
import java.security.MessageDigest

/** TRON base58check addresses: a 0x41 version byte, 20 account bytes and a 4-byte double SHA-256 checksum. */
object TronAddress {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun isValid(address: String): Boolean = payload(address) != null

    /** The 21 bytes behind [address] (version byte first), or null when it is not a TRON address. */
    fun payload(address: String): ByteArray? {
        if (address.length != 34 || address.any { it !in ALPHABET }) return null
        val number = address.fold(BigInteger.ZERO) { acc, c -> acc * BigInteger.valueOf(58) + BigInteger.valueOf(ALPHABET.indexOf(c).toLong()) }
        val bytes = number.toByteArray().let { if (it.size > 25 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        if (bytes.size != 25) return null
        val payload = bytes.copyOfRange(0, 21)
        if (payload[0] != 0x41.toByte() || !checksum(payload).contentEquals(bytes.copyOfRange(21, 25))) return null
        return payload
    }

    /** Encodes 21 payload bytes (0x41 first) as a base58check address. */
    fun encode(payload: ByteArray): String {
        require(payload.size == 21 && payload[0] == 0x41.toByte()) { "无效地址数据" }
        var number = BigInteger(1, payload + checksum(payload))
        val out = StringBuilder()
        while (number.signum() > 0) {
            val (quotient, remainder) = number.divideAndRemainder(BigInteger.valueOf(58))
            out.append(ALPHABET[remainder.toInt()])
            number = quotient
        }
        return out.reverse().toString()
    }

    private fun checksum(payload: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        return sha.digest(sha.digest(payload)).copyOfRange(0, 4)
    }
}
