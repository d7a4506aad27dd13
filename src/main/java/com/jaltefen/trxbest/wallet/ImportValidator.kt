package com.jaltefen.trxbest.wallet

import java.security.MessageDigest

/**
 * Checks a typed-in recovery phrase against the wordlist and its BIP-39
 * checksum, and a typed-in private key against its expected length and format.
 */
internal class ImportValidator(wordlist: List<String>) {
    private val index: Map<String, Int> = wordlist.withIndex().associate { it.value to it.index }

    /** Validates a BIP-39 mnemonic. null = valid. */
    fun mnemonic(input: String): ImportProblem? {
        val words = input.trim().lowercase().split(Regex("")).filter { it.isNotEmpty() }
        if (words.size !in setOf(12, 15, 18, 21, 24)) return ImportProblem.WordCount(words.size)
        // Without the full 2048-word list the phrase can't be checked here.
        if (index.size != 2048) return null

        // 11 bits per word, with CS = entropyBits / 32 checksum bits appended.
        val entropyBits = words.size * 11 - words.size / 3
        val bytes = ByteArray(entropyBits / 8)
        var bit = 0
        var value = 0
        for ((at, word) in words.withIndex()) {
            value = index[word] ?: return ImportProblem.UnknownWord(at + 1, word)
            for (shift in 10 downTo 0) {
                // The checksum bits of the last word lie past the entropy bytes.
                if (bit / 8 >= bytes.size) break
                if ((value shr shift) and 1 == 1) {
                    bytes[bit / 8] = (bytes[bit / 8].toInt() or (1 shl (7 - bit % 8))).toByte()
                }
                bit++
            }
        }
        val checksumBits = words.size / 3
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val expected = (digest[0].toInt() and 0xFF) shr (8 - checksumBits)
        val given = value and ((1 shl checksumBits) - 1)
        return if (expected == given) null else ImportProblem.Checksum
    }

    /** Trims surrounding whitespace and removes the first match of the prefix pattern. */
    fun normalizeKey(input: String): String =
        input.trim().replaceFirst(Regex(""), "")

    /** Validates a 64-character private key. null = valid. */
    fun privateKey(input: String): ImportProblem? {
        val key = normalizeKey(input)
        if (key.length != 64) return ImportProblem.KeyLength(key.length)
        return if (key.matches(Regex(""))) null else ImportProblem.KeyFormat
    }
}
