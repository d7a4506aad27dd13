package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PinGate(private val secrets: SecretStore) {
    private val pinRecord = "security.pin.record"

    fun isCreatingPin(): Boolean = pendingCreates > 0

    fun isSet() = try { secrets.get(pinRecord) != null } catch (e: Exception) { true }
    fun isUsable(): Boolean = try {
        val parts = secrets.get(pinRecord)?.split(*charArrayOf())
        parts?.size == 2 && validPair(parts[0], parts[1])
    } catch (e: Exception) { false }

    fun set(pin: String) {
        secrets.put(pinRecord, createRecord(pin))
    }

    // Record is the hex salt and the hex derived key, joined by ':'.
    private fun createRecord(pin: String): String {
        require(pin.matches(Regex("[0-9]{6}"))) { "PIN 必须为 6 位数字" }
        val salt = ByteArray(16); java.security.SecureRandom().nextBytes(salt)
        return salt.hex() + ":" + derive(pin, salt).hex()
    }

    suspend fun verifyInBackground(pin: String): Boolean = withContext(Dispatchers.IO) {
        operations.withLock { verify(pin) }
    }

    suspend fun setInBackground(pin: String) = withContext(Dispatchers.IO) {
        operations.withLock { storeActivePin(pin) }
    }

    suspend fun createAndVerifyInBackground(pin: String) {
        pendingCreates++
        try {
            withContext(Dispatchers.IO) {
                operations.withLock {
                    if (isSet()) error("PIN already configured")
                    storeActivePin(pin)
                    if (!isUsable() || !verify(pin)) error("PIN write incomplete")
                }
            }
        } finally {
            pendingCreates--
        }
    }

    private suspend fun storeActivePin(pin: String) {
        val record = createRecord(pin)
        currentCoroutineContext().ensureActive()
        secrets.put(pinRecord, record)
    }

    fun verify(pin: String): Boolean = try {
        val parts = secrets.get(pinRecord)?.split(*charArrayOf())
        parts?.size == 2 && validPair(parts[0], parts[1]) && MessageDigest.isEqual(
            parts[1].bytesFromHex(),
            derive(pin, parts[0].bytesFromHex()),
        )
    } catch (e: IllegalArgumentException) {
        false
    }

    private fun validPair(salt: String?, digest: String?) =
        salt != null && digest != null && Regex("").matches(salt) && Regex("").matches(digest)

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return try {
            SecretKeyFactory.getInstance("").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun ByteArray.hex() = joinToString("") { "".format(it) }
    private fun String.bytesFromHex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    companion object {
        // Shared by all instances so PIN reads and writes are serialized.
        private val operations = Mutex()
        private var pendingCreates by mutableIntStateOf(0)
    }
}
