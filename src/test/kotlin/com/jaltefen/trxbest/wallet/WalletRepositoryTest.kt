/*
 * Backs a WalletRepository with an in-memory secret map and a metadata store whose save always
 * throws. This checks that a removal that cannot be saved leaves the private key readable.
 */
package com.jaltefen.trxbest.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Removing a wallet keeps its key while its removal from the list cannot be saved. */
class WalletRepositoryTest {
    private val key = "b5a4cea271ff424d7c31dc12a3e43e401df7a40d7412a15750f3f0b6b5449a28"
    private val stored = mutableMapOf("w1.key" to key)
    private val secrets = object : SecretStore {
        override fun get(key: String) = stored[key]
        override fun put(key: String, value: String) { stored[key] = value }
        override fun remove(key: String) { stored.remove(key) }
        override fun contains(key: String) = key in stored
    }
    private val fullDisk = object : WalletMetadataStore {
        override fun load() = listOf(WalletMetadata("w1", "TJRabPrwbZy45sbavfcjinPJC18kjpRTv8", "Wallet 1"))
        // Every save throws, so any change to the wallet list fails.
        override fun save(wallets: List<WalletMetadata>) = throw IllegalStateException("disk full")
    }

    @Test
    fun failedRemovalKeepsTheWalletWhole() {
        val repository = WalletRepository(secrets, fullDisk)
        assertThrows(IllegalStateException::class.java) { repository.remove("w1") }
        assertEquals(key, repository.privateKey("w1"))
        // Passes only if the storage check does not throw after the failed removal.
        repository.checkStorage()
    }
}
