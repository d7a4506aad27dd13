/*
 * Runs onboarding end to end: Launcher plays a script of steps against a ReplacementServer and
 * returns the screen texts. screens[0] is the first screen, and screens[n] the screen after the
 * n-th step. Each test starts a fresh launch. Within one script, a "restart" step relaunches on
 * the same output directory, so stored state carries over.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.server.ReplacementServer
import com.jaltefen.trxbest.wallet.start.Launcher
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The onboarding jobs as a user reaches them from MainActivity, through the start's launcher. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Each test class writes its run output under its own directory in target/test-start.
     */
    private val out = File("target/test-start/${javaClass.simpleName}")
    private val server = ReplacementServer()

    /**
     * The server is closed after every test, including failed ones.
     */
    @After
    fun stopServer() = server.close()

    @Test
    fun chosenNetworkIsReadBackAfterRestart() {
        // The network picker starts on Mainnet. The tap changes the choice, and the Nile choice is
        // still shown on the screen after the restart.
        val screens = Launcher(out, server).run(listOf("tap Mainnet⌄", "restart"))
        assertTrue("Create new wallet" in screens[0])
        assertTrue("Nile⌄" in screens[2])
    }

    @Test
    fun newWalletShowsTwelveListedWordsAndAsksThemBack() {
        val screens = Launcher(out, server).run(
            listOf("tap Create new wallet", "until I have written them down", "tap I have written them down", "recall Select word #(\\d+)", "recall Select word #(\\d+)"),
        )
        // The reference wordlist is read from target/assets, so the build must have put it there
        // before this test runs.
        val wordlist = File("target/assets/bip39-english.txt").readLines().toSet()
        // The screen text is a token sequence in which each phrase word follows its "N. " label.
        // zipWithNext pairs each label with the token after it, and only the paired words are
        // kept.
        val phrase = screens[2].zipWithNext().filter { (label, _) -> label.matches(Regex("\\d+\\. ")) }.map { it.second }
        assertEquals(12, phrase.size)
        assertTrue(phrase.all { it in wordlist })
        // Each word picked at its asked number counts; a wrong pick would not.
        assertTrue("2/3" in screens[5])
    }

    @Test
    fun refusedPhraseLeavesTheFieldToEditAndSubmitAgain() {
        // The field is addressed by its visible label.
        val field = "Enter the recovery phrase, words separated by spaces"
        val screens = Launcher(out, server).run(
            listOf("tap Import existing wallet", "type $field = abandon", "tap Import", "type $field =  ability", "tap Import"),
        )
        // After the first refusal, the error line shows and the Import button is still there to
        // submit again.
        assertTrue("[#import_error_message]" in screens[3])
        assertTrue("Import" in screens[3])
        assertTrue("[field] abandon ability" in screens[4])
        assertTrue("[#import_error_message]" in screens[5])
        // The second refusal must end in the error again, not stay on the checking state.
        assertFalse("Checking…" in screens[5])
    }

    @Test
    fun watchWalletNeedsAValidAddressThenGoesOnToThePin() {
        // The two addresses differ only in their last character. Only the second one passes the
        // app's check and reaches PIN setup.
        val bad = Launcher(out, server).run(
            listOf("tap #welcome_watch", "type #watch_address_field = TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdX", "tap #watch_submit"),
        )
        assertFalse("Set a 6-digit PIN" in bad.last())
        val good = Launcher(out, server).run(
            listOf("tap #welcome_watch", "type #watch_address_field = TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH", "tap #watch_submit"),
        )
        assertTrue("Set a 6-digit PIN" in good.last())
    }
}
