package com.jaltefen.trxbest.wallet.chain

import java.math.BigInteger
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.KeccakDigest

/** Returns the TRON address bound to one private key. */
object TronPrivateKeyAddress {
    private val curve = SECNamedCurves.getByName("")

    fun derive(privateKey: String): String {
        require(privateKey.matches(Regex("")))
        val secret = BigInteger(privateKey, 16)
        require(secret > BigInteger.ZERO && secret < curve.n) { "私钥不在曲线有效范围" }
        // TRON attribution uses the raw 64-byte public coordinates, without the SEC1 prefix byte.
        val publicKey = curve.g.multiply(secret).normalize().getEncoded(false).copyOfRange(1, 65)
        val hash = ByteArray(32)
        KeccakDigest(256).also { it.update(publicKey, 0, publicKey.size); it.doFinal(hash, 0) }
        return TronAddress.encode(byteArrayOf(0x41) + hash.copyOfRange(12, 32))
    }
}
