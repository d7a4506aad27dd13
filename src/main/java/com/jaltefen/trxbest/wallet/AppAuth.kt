/*
 * Obtains and caches a short-lived session token for this install, registering the install first
 * when no install id is stored. accessToken does all work under one lock: it returns a cached
 * token with enough lifetime left, replays the last failure while a back-off window is open, or
 * else registers and requests a session against a fresh challenge. Success and failure both update
 * the published state and the shared token, expiry and back-off fields. invalidate and reject let
 * callers drop a token the server refused.
 */
package com.jaltefen.trxbest.wallet

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppAuth(
    private val api: AppAuthAPI,
    private val identity: AppIdentity,
    private val metadata: () -> PlatformAppMetadata,
    private val allowsDevRegistration: Boolean = false,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onPendingApproval: (String) -> Unit = {},
    private val diagnostics: WalletDiagnostics = WalletDiagnostics()
) : PlatformSessionProvider {
    private val mutableState = MutableStateFlow(AppAuthState())
    val state: StateFlow<AppAuthState> = mutableState
    private val lock = ReentrantLock()
    // token, expiresAt, blockedUntil and lastFailure are only touched under lock, and both times
    // use the now() clock.
    private var token: String? = null
    private var expiresAt = 0L
    private var blockedUntil = 0L
    private var lastFailure: IOException? = null

    // Clears the cache only if the given token is still current, so a late report about an older
    // token keeps a newer one.
    override fun invalidate(token: String) {
        lock.withLock {
            if (this.token == token) {
                this.token = null
                expiresAt = 0
            }
        }
    }

    override fun reject(token: String, error: PlatformApiException) {
        // Other codes return without touching the cached token.
        if (error.code !in setOf("install_disabled", "attestation_failed")) return
        lock.withLock {
            if (this.token != token) return
            this.token = null
            expiresAt = 0
            lastFailure = error
            // Back-off is clamped to 1 minute..24 hours: retryAfterMillis 0 gives 60,000 ms,
            // 200,000 stays 200,000, and 100,000,000 becomes 86,400,000.
            blockedUntil = now() + minOf(86_400_000, maxOf(60_000, error.retryAfterMillis))
            mutableState.value = mutableState.value.copy(restricted = true, code = error.code)
        }
    }

    override fun accessToken(): String {
        checkPlatformCancellation()
        try {
            // A caller interrupted while waiting gets its interrupt flag restored and a
            // CancellationException.
            lock.lockInterruptibly()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CancellationException("Authentication cancelled")
        }
        try {
            checkPlatformCancellation()
            val cached = token
            // A token is reused only while more than 300,000 ms (5 minutes) remain, so one
            // expiring in 4 minutes forces a new session.
            if (cached != null && expiresAt - now() > 300_000) return cached
            // During back-off the stored failure is rethrown; a platform error is rebuilt with
            // retryAfterMillis set to the time still remaining.
            if (now() < blockedUntil) throw (lastFailure ?: PlatformApiException(0, "auth_unavailable")).let { error ->
                if (error is PlatformApiException)
                    PlatformApiException(
                        error.status,
                        error.code,
                        blockedUntil - now(),
                        error.serverMessage
                    )
                else
                    error
            }
            // The last step reached is reported with failure diagnostics.
            var stage = "registration"
            return try {
                val identityRecord = ensureRegistered { stage = it }
                stage = "session"
                var session: AppSessionGrant? = null
                // A rejected first challenge is retried once with a fresh one.
                for (attempt in 0 until 2) {
                    val challenge = api.challenge()
                    val body = metadata().json()
                        .put("install_id", identityRecord.installId)
                        .put("challenge", challenge)
                    if (identityRecord.deviceSecret != null) {
                        body.put(
                            "device_secret",
                            identityRecord.deviceSecret
                        )
                    } else {
                        body.put("signature", identity.signature(challenge))
                    }
                    try {
                        session = api.session(body)
                        break
                    } catch (error: PlatformApiException) {
                        // Any other error, or a second challenge_invalid, goes to the outer catch.
                        if (error.code != "challenge_invalid" || attempt != 0) throw error
                    }
                }
                // The loop either breaks with session set or throws, so this never fails.
                val grant = requireNotNull(session)
                // expiresIn is in seconds and must be 1..86,400; 3,600 gives expiresAt = now +
                // 3,600,000 ms.
                if (grant.token.isBlank() || grant.expiresIn <= 0 || grant.expiresIn > 86_400)
                    throw PlatformApiException(0, "invalid_response")
                token = grant.token
                expiresAt = now() + grant.expiresIn * 1000
                lastFailure = null
                blockedUntil = 0
                mutableState.value = AppAuthState(
                    installId = identityRecord.installId,
                    trustLevel = grant.trustLevel
                )
                diagnostics.event("auth", "session_ready")
                grant.token
            } catch (error: CancellationException) {
                throw error
            } catch (cause: Exception) {
                checkPlatformCancellation()
                // I/O failures become auth_unavailable and anything else
                // identity_recovery_required, both with status 0.
                val error = cause as? PlatformApiException
                    ?: PlatformApiException(
                        0,
                        if (cause is IOException) "auth_unavailable" else "identity_recovery_required"
                    )
                diagnostics.failure(
                    "auth",
                    "authentication_failed",
                    cause,
                    mapOf(
                        "stage" to stage,
                        "code" to error.code.takeIf { it in setOf("auth_unavailable", "identity_recovery_required", "device_attestation_unavailable", "attestation_failed", "pending_approval", "install_disabled", "challenge_invalid", "invalid_request", "upgrade_required", "rate_limited", "invalid_response") }
                            .orEmpty()
                            .ifEmpty { "other" },
                        "status" to error.status.toString()
                    )
                )
                // The original IOException is kept so the back-off replay rethrows the same
                // exception type.
                lastFailure = cause as? IOException ?: error
                blockedUntil = now() + minOf(86_400_000, maxOf(60_000, error.retryAfterMillis))
                // Re-reading lets the failure state still show install id and trust level; a read
                // failure leaves them null instead of replacing the original error.
                val recoveryRecord = runCatching { identity.read() }.getOrNull()
                mutableState.value = AppAuthState(
                    restricted = error.code in setOf(
                        "install_disabled",
                        "attestation_failed",
                        "pending_approval",
                        "device_attestation_unavailable",
                        "identity_recovery_required"
                    ),
                    code = error.code,
                    installId = recoveryRecord?.installId,
                    trustLevel = recoveryRecord?.trustLevel
                )
                if (error.code == "pending_approval")
                    recoveryRecord?.installId?.let(onPendingApproval)
                throw if (cause is IOException) cause else error
            }
        } finally {
            lock.unlock()
        }
    }

    // The registrationStarted marker is saved before the register call, so if that call's outcome
    // is lost (I/O error, non-terminal rejection, process stop) the next attempt finds the marker
    // without an install id and throws identity_recovery_required instead of registering again.
    private fun ensureRegistered(onStage: (String) -> Unit): AppIdentityRecord {
        onStage("identity_read")
        val existing = identity.read()
        if (existing.installId != null) return existing
        if (existing.registrationStarted) throw PlatformApiException(0, "identity_recovery_required")
        onStage("registration_challenge")
        val challenge = api.challenge()
        val body = metadata().json()
            .put("platform", "android")
            .put("challenge", challenge)
        // Dev registration sends a fallback flag instead of a proof; otherwise every proof field
        // is copied to the top level of the body.
        if (allowsDevRegistration) {
            body.put("fallback", "dev")
        } else {
            onStage("proof")
            val proof = identity.createProof(challenge)
            proof.keys().forEach { body.put(it, proof.get(it)) }
        }
        onStage("registration_marker")
        identity.save(existing.copy(registrationStarted = true))
        onStage("register")
        val registration = try {
            api.register(body)
        } catch (error: PlatformApiException) {
            // Only these status/code pairs are terminal; they discard the pending registration so
            // a later call can start over, attaching any discard failure as suppressed.
            val terminal = when (error.status) {
                400 -> error.code in setOf("challenge_invalid", "invalid_request")
                403 -> error.code == "attestation_failed"
                426 -> error.code == "upgrade_required"
                429 -> error.code == "rate_limited"
                else -> false
            }
            if (terminal) runCatching { identity.discardRejectedRegistration() }
                .onFailure { error.addSuppressed(it) }
            throw error
        }
        // && binds tighter than ||: rejected when installId is blank, or when dev registration is
        // allowed and the device secret is missing or blank.
        if (registration.installId.isBlank() || registration.deviceSecret?.isBlank() != false && allowsDevRegistration)
            throw PlatformApiException(0, "invalid_response")
        val updated = AppIdentityRecord(
            installId = registration.installId,
            deviceSecret = registration.deviceSecret,
            registrationStarted = true,
            trustLevel = registration.trustLevel
        )
        onStage("registration_save")
        identity.save(updated)
        return updated
    }
}
