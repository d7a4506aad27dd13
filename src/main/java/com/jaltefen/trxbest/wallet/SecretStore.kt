package com.jaltefen.trxbest.wallet

/** Device-local storage for secrets (keys, mnemonics, the PIN record), addressed by name. */
interface SecretStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
    fun contains(key: String): Boolean
}
