/*
 * Tests VersionGate against the app's stored state: each gate() call builds a fresh gate over the
 * same persistence, fed by the reply in served. A new gate therefore sees only what an earlier one
 * saved.
 */
package com.jaltefen.trxbest.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The version gate's decisions over the app's own stored state. */
@RunWith(RobolectricTestRunner::class)
class VersionGateTest {
    private val persistence = AndroidVersionGatePersistence(RuntimeEnvironment.getApplication(), "https://platform.test/api/v2/")
    private var served: VersionInfo? = null
    /**
     * With served null the fetch throws "offline", so anything the gate reports can only come from
     * persistence.
     */
    private fun gate() = VersionGate(29, persistence) { served ?: error("offline") }

    @Test
    fun dismissedOfferStaysHiddenUntilANewerBuildAppears() {
        served = VersionInfo(0, 31, "", "")
        val gate = gate().apply { check() }
        assertTrue(gate.state.value.softUpdateAvailable)
        gate.dismissSoftUpdate()
        // The reply is unchanged, so even a forced check by a new gate keeps the dismissed offer
        // hidden.
        gate().apply { check(force = true) }.let { assertFalse(it.state.value.softUpdateAvailable) }
        served = VersionInfo(0, 32, "", "")
        gate().apply { check(force = true) }.let { assertTrue(it.state.value.softUpdateAvailable) }
    }

    @Test
    fun forcedUpgradeOutlivesARestartOfflineAndEndsWhenTheMinimumDrops() {
        served = VersionInfo(30, 31, "https://example.org/app", "Please update")
        gate().check()
        served = null
        // The fetch throws here, so forceUpgrade and the message must be what the first check
        // saved.
        val offline = gate().apply { check(force = true) }.state.value
        assertTrue(offline.forceUpgrade)
        assertEquals("Please update", offline.message)
        served = VersionInfo(29, 31, "", "")
        // A reply whose first field is 29, no longer above the gate's 29, lifts the forced
        // upgrade.
        assertFalse(gate().apply { check(force = true) }.state.value.forceUpgrade)
        assertEquals(null, VersionGate.safeDownloadUrl("http://example.org/app"))
    }
}
