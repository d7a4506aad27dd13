/*
 * Keeps one device identity per platform origin: JSON metadata in private preferences, a device
 * secret in AndroidSecretStore, and an Android Keystore EC key whose alias is derived from the
 * same origin hash. read reconciles these three stores, and it either clears one orphaned
 * unsubmitted key or throws identity_recovery_required when they disagree. createProof makes the
 * attested key once, and signature later signs challenges with it. discardRejectedRegistration
 * undoes a proof whose registration was refused. The proofCreated flag is in-memory only, set by
 * createProof and cleared by save or discard.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.net.URI
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal class AndroidAppIdentity(
    context: Context,
    baseUrl: String,
    private val diagnostics: WalletDiagnostics = WalletDiagnostics(),
    private val generateKeyPair: (KeyGenParameterSpec) -> KeyPair = { spec ->
        val generator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(spec)
        generator.generateKeyPair()
    },
) : AppIdentity {
    // The scope hash keys the alias, preferences file and secret name, so each origin gets
    // separate state.
    private val scope = platformIdentityScope(baseUrl)
    private val alias = "trxbest.appauth.ec.$scope"
    private val preferences = context.getSharedPreferences("appauth_$scope", Context.MODE_PRIVATE)
    private val secrets = AndroidSecretStore(context.applicationContext)
    private val secretKey = "appauth.secret.$scope"
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun read(): AppIdentityRecord {
        val raw = preferences.getString("identity", null)
        // A parse failure is kept, not thrown, so diagnostics can report "malformed" before read
        // decides what to do.
        val json = runCatching {
            raw?.let(::JSONObject)
        }
        val aliasPresent = keyStore.containsAlias(alias)
        val secretPresent = secrets.contains(secretKey)
        val chain = runCatching {
            if (aliasPresent) keyStore.getCertificateChain(alias) else null
        }
        // Only presence flags, states and a chain length are logged, never the install id, secret
        // or certificates.
        diagnostics.event(
            "auth",
            "identity_read",
            mapOf(
                "metadataState" to when {
                    raw == null -> "missing"
                    json.isSuccess -> "valid"
                    else -> "malformed"
                },
                "registrationState" to when (json.getOrNull()?.opt("registration_started")) {
                    true -> "started"
                    false -> "not_started"
                    null -> "missing"
                    else -> "invalid"
                },
                "hasInstallId" to ((json.getOrNull()?.opt("install_id") as? String)?.isNotBlank() == true).toString(),
                "hasCredential" to secretPresent.toString(),
                "hasKey" to aliasPresent.toString(),
                "chainLength" to if (chain.isSuccess) (chain.getOrNull()?.size ?: 0).toString() else "unreadable",
            ),
        )
        // Metadata is missing, or it records registration_started false with no install_id and no
        // trust_level.
        val legacyRecoverableOrphan =
            raw == null ||
                json.getOrNull()?.let { metadata ->
                    metadata.opt("registration_started") == false &&
                        (!metadata.has("install_id") || metadata.isNull("install_id")) &&
                        (!metadata.has("trust_level") || metadata.isNull("trust_level"))
                } == true
        // A key with no secret, legacy-looking metadata and a readable chain of fewer than two
        // certificates is deleted and read returns an empty record; a chain of two or more keeps
        // the key and read falls through to the checks below.
        if (aliasPresent && !secretPresent && legacyRecoverableOrphan &&
            chain.isSuccess && (chain.getOrNull()?.size ?: 0) < 2
        ) {
            keyStore.deleteEntry(alias)
            diagnostics.event("auth", "legacy_unsubmitted_key_removed")
            return AppIdentityRecord()
        }
        if (raw == null) {
            // Without metadata, a leftover key or secret cannot be matched to an install, so
            // recovery is demanded rather than silently starting over.
            if (aliasPresent || secretPresent) {
                throw PlatformApiException(0, "identity_recovery_required")
            }
            return AppIdentityRecord()
        }
        val metadata = json.getOrNull()
            ?: throw PlatformApiException(0, "identity_recovery_required")
        // A key with no install id is inconsistent; the key is looked up again here because the
        // legacy branch above may have already deleted it.
        if (metadata.optString("install_id")
                .isBlank() &&
            keyStore.containsAlias(alias)
        ) {
            throw PlatformApiException(0, "identity_recovery_required")
        }
        // Blank strings become null; a missing registration_started reads as false.
        return AppIdentityRecord(
            installId = metadata.optString("install_id").ifBlank { null },
            deviceSecret = secrets.get(secretKey),
            registrationStarted = metadata.optBoolean("registration_started"),
            trustLevel = metadata.optString("trust_level").ifBlank { null },
        )
    }

    override fun save(record: AppIdentityRecord) {
        // A null secret leaves any stored secret in place; save never removes one.
        record.deviceSecret?.let { secrets.put(secretKey, it) }
        val metadata = JSONObject()
            .put("install_id", record.installId)
            .put("registration_started", record.registrationStarted)
            .put("trust_level", record.trustLevel)
        // commit writes synchronously and returns false on failure, which is turned into an
        // IllegalStateException.
        if (!preferences.edit().putString("identity", metadata.toString()).commit()) {
            error("Check failed.")
        }
        // Once an install id is saved the registration went through, so the key may no longer be
        // discarded as a rejected proof.
        if (record.installId != null) {
            proofCreated = false
        }
    }

    private var proofCreated = false

    override fun createProof(challenge: String): JSONObject {
        checkPlatformCancellation()
        // Only one key per scope is ever created; an existing alias means earlier state must be
        // recovered first.
        if (keyStore.containsAlias(alias)) {
            throw PlatformApiException(0, "identity_recovery_required")
        }
        try {
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge.toByteArray())
                .build()
            val keyPair = generateKeyPair(spec)
            val chain = keyStore.getCertificateChain(alias)
            // Validity logging is best effort; any failure reading the dates is ignored.
            runCatching {
                chain?.forEachIndexed { index, certificate ->
                    (certificate as? X509Certificate)?.let {
                        diagnostics.event(
                            "auth",
                            "proof_certificate_validity",
                            mapOf(
                                "index" to index.toString(),
                                "notBefore" to it.notBefore.toInstant().toString(),
                                "notAfter" to it.notAfter.toInstant().toString(),
                            ),
                        )
                    }
                }
            }
            // A chain of 0 or 1 certificates, or more than 6, is refused.
            if (chain == null || chain.size !in 2..6) {
                throw PlatformApiException(0, "device_attestation_unavailable")
            }
            val proof = JSONObject()
                .put("public_key", keyPair.public.encoded.encode())
                .put("cert_chain", JSONArray(chain.map { it.encoded.encode() }))
            // Cancellation is checked before proofCreated is set, so if that check throws the
            // catch block removes the key and the flag stays false.
            checkPlatformCancellation()
            proofCreated = true
            return proof
        } catch (error: Exception) {
            diagnostics.failure("auth", "proof_failed", error)
            // Cleanup failure is attached as a suppressed exception so the original error is the
            // one reported.
            runCatching { keyStore.deleteEntry(alias) }.exceptionOrNull()?.let {
                error.addSuppressed(
                    it
                )
            }
            checkPlatformCancellation()
            // Cancellation and platform errors pass through unchanged; anything else becomes
            // device_attestation_unavailable with the original as cause.
            if (error is CancellationException || error is PlatformApiException) throw error
            throw PlatformApiException(0, "device_attestation_unavailable")
                .apply { initCause(error) }
        }
    }

    override fun discardRejectedRegistration() {
        val raw = preferences.getString("identity", null)
            ?: throw PlatformApiException(0, "identity_recovery_required")
        val metadata = JSONObject(raw)
        // Discarding is refused once an install id or secret exists, or when a key exists that
        // this instance did not create; && binds tighter than ||, so !proofCreated applies only to
        // the key check.
        if (metadata.optString("install_id") .isNotBlank() || secrets.contains(secretKey) ||
            keyStore.containsAlias(alias) && !proofCreated
        ) {
            throw PlatformApiException(0, "identity_recovery_required")
        }
        keyStore.deleteEntry(alias)
        proofCreated = false
        // Saving an empty record stores registration_started false with no install id or trust
        // level.
        save(AppIdentityRecord())
        diagnostics.event("auth", "rejected_registration_cleared")
    }

    override fun signature(challenge: String): String {
        checkPlatformCancellation()

        return try {
            // The Keystore key needs no password; a missing or non-private entry means recovery is
            // needed.
            val key = keyStore.getKey(alias, null) as? PrivateKey
                ?: throw PlatformApiException(0, "identity_recovery_required")
            Signature.getInstance("SHA256withECDSA").run {
                initSign(key)
                update(challenge.toByteArray())
                // The ECDSA signature is returned as Base64 of the DER bytes the JCA produces.
                sign().encode()
            }
        } catch (error: PlatformApiException) {
            throw error
        } catch (error: Exception) {
            checkPlatformCancellation()
            throw PlatformApiException(0, "identity_recovery_required")
        }
    }

    private fun ByteArray.encode() = Base64.getEncoder().encodeToString(this)

    companion object {
        // Reads the install id from preferences alone, without the Keystore; missing, blank or
        // unparsable metadata, or a bad URL, gives null.
        fun savedInstallId(context: Context, baseUrl: String): String? =
            runCatching {
                val scope = platformIdentityScope(baseUrl)
                val metadata = context.getSharedPreferences("appauth_$scope", Context.MODE_PRIVATE)
                    .getString("identity", null)
                    ?.let(::JSONObject)
                    ?.opt("install_id")
                    as? String
                metadata?.takeIf { it.isNotBlank() }
            }.getOrNull()
    }
}

internal fun platformIdentityScope(baseUrl: String): String {
    val uri = URI(baseUrl)
    val host = uri.host
    require(uri.scheme in setOf("http", "https") && host != null && uri.userInfo == null && uri.fragment == null)
    val port = if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80
    return MessageDigest.getInstance("SHA-256")
        .digest("${uri.scheme}://${host.lowercase()}:$port".toByteArray())
        .joinToString("") { "%02x".format(it) }
}
