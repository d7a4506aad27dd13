/*
 * Starts the app through Launcher against ReplacementServer instances configured by a JSON
 * document. It checks the installs and sessions the server recorded and the notices or upgrade
 * views on screen. Each server is closed by use once its run ends.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.server.ReplacementServer
import com.jaltefen.trxbest.wallet.start.Launcher
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App auth and the version gate against the platform server, as MainActivity starts them. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val out = File("target/test-start/${javaClass.simpleName}")

    @Test
    fun deviceRegistersOnceAndSignsInAgainAfterRestart() = ReplacementServer().use { server ->
        val screens = Launcher(out, server).run(listOf("wait 3000", "restart", "wait 3000"))
        // Two starts produce only one install. Every session the server issued belongs to that
        // recorded install, so the second start reuses the stored identity.
        assertEquals(1, server.installs.size)
        assertTrue(server.sessions.values.all { it in server.installs })
        assertFalse(screens.any { "The app could not sign in to the service." in it })
    }

    @Test
    fun refusedRegistrationShowsTheNoticeWithoutAnInstallId() = ReplacementServer(JSONObject("""{"auth":{"refuse":true}}""")).use { server ->
        val refused = Launcher(out, server).run(listOf("until #app_auth_notice")).last()
        assertTrue("This install has been disabled by the service." in refused && "This install has no ID yet." in refused)
        // The server records no install.
        assertTrue(server.installs.isEmpty())
    }

    @Test
    fun newerVersionIsOfferedAndOneBelowTheMinimumForced() {
        val offered = ReplacementServer(JSONObject("""{"version":{"min_build":29,"latest_build":31}}""")).use {
            Launcher(out, it).run(listOf("until Later")).last()
        }
        assertTrue("Later" in offered && "[#force_upgrade_view]" !in offered)
        val forced = ReplacementServer(JSONObject("""{"version":{"min_build":30,"latest_build":31,"message":"Please update"}}""")).use {
            Launcher(out, it).run(listOf("until #force_upgrade_view")).last()
        }
        assertTrue("[#force_upgrade_view]" in forced && "Please update" in forced)
    }
}
