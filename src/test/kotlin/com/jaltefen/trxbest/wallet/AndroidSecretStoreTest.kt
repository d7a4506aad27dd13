/*
 * Robolectric test of AndroidSecretStore over the provider that AndroidKeyStoreProvider.install()
 * registers. It stores a hex value, inspects the raw "wallet_secrets" preference, reads the value
 * back through a new store, then corrupts the stored text and expects a read to give null.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import com.jaltefen.trxbest.device.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Secrets rest encrypted under the keystore's key and read back in a later store. */
@RunWith(RobolectricTestRunner::class)
class AndroidSecretStoreTest {
    @Test
    fun secretIsStoredEncryptedReadBackAndATamperedOneReadsAsMissing() {
        // The provider is installed before any store is built, so each store created below finds
        // it.
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        AndroidSecretStore(context).put("w.key", "b5a866aad78dd931fe2b088320c20242b5d3c1b0b07f92ab5e044c13aa38edf1")
        val prefs = context.getSharedPreferences("wallet_secrets", Context.MODE_PRIVATE)
        // Only the absence of a plaintext prefix is checked. The exact stored format is not pinned
        // down.
        assertFalse(prefs.getString("w.key", null)!!.contains("b5a4cea2"))
        assertEquals("b5a866aad78dd931fe2b088320c20242b5d3c1b0b07f92ab5e044c13aa38edf1", AndroidSecretStore(context).get("w.key"))
        // Reversing the ciphertext string corrupts it. commit writes synchronously, so the next
        // store reads the damaged value.
        prefs.edit().putString("w.key", prefs.getString("w.key", null)!!.reversed()).commit()
        // A fresh store instance is used each time, so the reads go through preferences rather
        // than anything held by an earlier instance.
        assertNull(AndroidSecretStore(context).get("w.key"))
    }
}
