/*
 * Drives AppAuth with in-memory fakes of AppAuthAPI and AppIdentity that record every request.
 * challenges counts challenge fetches, and sessionAnswers is a queue consumed one per session
 * call. registration can be swapped for a throwing lambda, record holds whatever identity was last
 * saved, and discarded flags the identity's discard hook.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App auth's rules for sessions and refusals, over scripted platform answers. */
@RunWith(RobolectricTestRunner::class)
class AppAuthTest {
    private var challenges = 0
    private val sessionAnswers = mutableListOf<() -> AppSessionGrant>()
    private var registration: () -> AppRegistration = { AppRegistration("install-1", "attested") }
    private var record = AppIdentityRecord()
    private var discarded = false

    private val api = object : AppAuthAPI {
        override fun challenge() = "c${++challenges}"
        override fun register(body: JSONObject) = registration()
        // Each session call pops the head of the queue. Any session request beyond the scripted
        // answers throws IndexOutOfBoundsException and fails the test.
        override fun session(body: JSONObject) = sessionAnswers.removeAt(0)()
    }
    private val identity = object : AppIdentity {
        override fun read() = record
        override fun save(record: AppIdentityRecord) { this@AppAuthTest.record = record }
        override fun signature(challenge: String) = "signed $challenge"
        override fun createProof(challenge: String): JSONObject = JSONObject().put("public_key", "key")
        override fun discardRejectedRegistration() { discarded = true; record = AppIdentityRecord() }
    }
    /**
     * The metadata lambda reports build "29", locale "en".
     */
    private val auth = AppAuth(api, identity, { PlatformAppMetadata("29", "1.9.1", "en") })

    @Test
    fun staleChallengeIsRetriedOnceAndTheSessionThenReused() {
        // The first session request is refused as a stale challenge (400), and the second is
        // granted.
        sessionAnswers += { throw PlatformApiException(400, "challenge_invalid") }
        sessionAnswers += { AppSessionGrant("token-1", 3600, "attested") }
        assertEquals("token-1", auth.accessToken())
        // Only two answers were queued and both are used by the first call. A second call that
        // asked the server again would throw, so passing shows the cached session is reused.
        assertEquals("token-1", auth.accessToken())
        // Three challenges are fetched in all across registration and both session attempts.
        assertEquals(3, challenges)
        assertEquals("install-1", auth.state.value.installId)
    }

    @Test
    fun refusedRegistrationIsDiscardedAndNotAskedAgainDuringBackoff() {
        // Registration is refused with 403 and "attestation_failed".
        registration = { throw PlatformApiException(403, "attestation_failed") }
        assertTrue(runCatching { auth.accessToken() }.exceptionOrNull() is PlatformApiException)
        // Following the refusal, the saved identity is wiped through discardRejectedRegistration.
        assertTrue(discarded)
        assertEquals("attestation_failed", auth.state.value.code)
        // The challenge count is taken after the refusal. An unchanged count after the second call
        // shows that it fails without contacting the server.
        val asked = challenges
        assertTrue(runCatching { auth.accessToken() }.isFailure)
        assertEquals(asked, challenges)
    }
}
