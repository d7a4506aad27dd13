/*
 * Checks TronWebBridge against an independent derivation done here. The seed comes from PBKDF2,
 * child keys from BIP32 HMAC-SHA512 steps on secp256k1, and the address from Keccak-256 of the
 * public key. Signatures are checked with a BouncyCastle ECDSA verifier. The bridge helper runs
 * the bridge's suspend calls on a worker thread while the test thread pumps Robolectric's main
 * looper.
 */
package com.jaltefen.trxbest.wallet

import android.os.Looper
import com.jaltefen.trxbest.wallet.chain.TronAddress
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The signing bridge's script, run as the app runs it, against an independent derivation. */
@RunWith(RobolectricTestRunner::class)
class TronWebBridgeTest {
    /**
     * One secp256k1 definition serves derivation, address building and signature checking.
     */
    private val curve = SECNamedCurves.getByName("secp256k1")
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    @Test
    fun mnemonicAndItsKeyGiveTheAddressOfTronsStandardPath() {
        // The path is m/44'/195'/0'/0/0, TRON's registered coin type. OR-ing HARD marks an index
        // hardened, and HARD alone is a hardened 0.
        val key = derive(phrase, listOf(44 or HARD, 195 or HARD, HARD, 0, 0))
        // toString(16) drops leading zeros, so the key is padded to 64 hex characters before
        // import.
        val (fromPhrase, fromKey) = bridge { listOf(it.importMnemonic(phrase), it.importPrivateKey(key.toString(16).padStart(64, '0'))) }
        assertEquals(address(key), fromPhrase.address)
        assertEquals(phrase, fromPhrase.mnemonic)
        assertEquals(fromPhrase.address, fromKey.address)
        // A key-only import carries no mnemonic.
        assertNull(fromKey.mnemonic)
    }

    @Test
    fun signatureVerifiesForTheTransactionIdAndAForgedIdIsRefused() {
        val raw = "0a02a0bb2208b3c1d2e3f4a5b6c740f0e8c8e5b6325a67080112630a2d747970652e676f6f676c65617069732e636f6d"
        // The transaction id is the SHA-256 of the raw bytes, the same relation the bridge is
        // expected to check.
        val id = MessageDigest.getInstance("SHA-256").digest(raw.hexBytes())
        val key = derive(phrase, listOf(44 or HARD, 195 or HARD, HARD, 0, 0))
        val transaction = JSONObject().put("txID", id.hex()).put("raw_data_hex", raw)
        val (signed, forged) = bridge {
            listOf(
                it.sign(transaction, key.toString(16)),
                it.sign(JSONObject(transaction.toString()).put("txID", "00" + id.hex().drop(2)), key.toString(16)),
            )
        }
        val signature = signed.getJSONArray("signature").getString(0).hexBytes()
        // 65 bytes: r in 0..31, s in 32..63, then a recovery byte that must be 27 or 28.
        assertEquals(65, signature.size)
        assertTrue(signature[64].toInt() in 27..28)
        val verifier = ECDSASigner().apply {
            // The public key is G multiplied by the derived private key, checked against the same
            // curve domain.
            init(false, ECPublicKeyParameters(curve.g.multiply(key), ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)))
        }
        // The verifier is given the 32-byte id directly, so the bridge must sign the id itself,
        // not a further hash of it.
        assertTrue(verifier.verifySignature(id, BigInteger(1, signature.copyOfRange(0, 32)), BigInteger(1, signature.copyOfRange(32, 64))))
        assertTrue(forged.has("error") && !forged.has("signature"))
    }

    /** Runs the calls off the main thread while the main looper runs what the bridge posts to it. */
    private fun <T> bridge(calls: suspend (TronWebBridge) -> T): T {
        val bridge = TronWebBridge(RuntimeEnvironment.getApplication())
        var result: Result<T>? = null
        // runBlocking runs on the worker, and any exception is kept in result. The test thread
        // idles the main looper in 10 ms steps until the worker ends, so anything the bridge posts
        // to the main thread can run. getOrThrow rethrows the worker's failure here.
        val worker = thread { result = runCatching { runBlocking { calls(bridge) } } }
        while (worker.isAlive) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return result!!.getOrThrow()
    }

    /** BIP39 seed, then BIP32 derivation along [path] (hardened indexes carry [HARD]). */
    private fun derive(mnemonic: String, path: List<Int>): BigInteger {
        // This is the BIP39 seed: PBKDF2-HMAC-SHA512 over the phrase with salt "mnemonic", 2048
        // rounds, 512 bits.
        val seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(PBEKeySpec(mnemonic.toCharArray(), "mnemonic".toByteArray(), 2048, 512)).encoded
        // The master node is 64 bytes: the private key in bytes 0..31 and the chain code in
        // 32..63.
        var node = hmac("Bitcoin seed".toByteArray(), seed)
        for (index in path) {
            val key = BigInteger(1, node.copyOfRange(0, 32))
            // A hardened child hashes 0x00 followed by the parent private key. A normal child
            // hashes the 33-byte compressed public key.
            val data = if (index and HARD != 0) byteArrayOf(0) + node.copyOfRange(0, 32) else curve.g.multiply(key).getEncoded(true)
            // The index is appended as 4 unsigned big-endian bytes. Example: HARD gives BigInteger
            // bytes 00 80 00 00 00, whose last four are 80 00 00 00. Index 0 gives a single byte,
            // padded on the left to 00 00 00 00.
            val child = hmac(node.copyOfRange(32, 64), data + BigInteger.valueOf(index.toLong() and 0xffffffffL).toByteArray().takeLast(4).toByteArray().let { ByteArray(4 - it.size) + it })
            // The child key is (left half of the HMAC + parent key) mod n. It is forced to exactly
            // 32 bytes: takeLast drops a sign byte, and copying right-aligned pads a short value
            // with leading zeros. The child chain code is then appended.
            node = BigInteger(1, child.copyOfRange(0, 32)).add(key).mod(curve.n).toByteArray().let { ByteArray(32).also { out -> it.takeLast(32).toByteArray().copyInto(out, 32 - minOf(32, it.size)) } } + child.copyOfRange(32, 64)
        }
        return BigInteger(1, node.copyOfRange(0, 32))
    }

    private fun address(key: BigInteger): String {
        // The uncompressed point minus its 0x04 prefix leaves the 64 bytes X followed by Y.
        val point = curve.g.multiply(key).normalize().getEncoded(false).copyOfRange(1, 65)
        // Keccak-256 is used, not SHA3-256. The last 20 bytes of the hash follow the 0x41 version
        // byte to form the payload that TronAddress.encode checksums.
        val hash = ByteArray(32).also { KeccakDigest(256).run { update(point, 0, point.size); doFinal(it, 0) } }
        return TronAddress.encode(byteArrayOf(0x41) + hash.copyOfRange(12, 32))
    }

    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    /**
     * This assumes an even-length hex string and parses two characters per byte.
     */
    private fun String.hexBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private companion object {
        // Int.MIN_VALUE is bit 31, the BIP32 hardened flag. In `index and HARD != 0` the infix and
        // binds tighter than !=, so only that bit is tested.
        const val HARD = Int.MIN_VALUE
    }
}
