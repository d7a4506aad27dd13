/*
 * Drives OnboardingFlow through its public calls without any UI. It covers the phrase check, the
 * double PIN entry, and the starting step chosen from the two constructor flags.
 */
package com.jaltefen.trxbest.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The onboarding steps' rules: the backup check, the PIN twice, and where each path goes on. */
class OnboardingFlowTest {
    /**
     * These are twelve placeholder words. Confirmation indexes are zero-based, so 1, 4 and 9 ask
     * for "b", "e" and "j".
     */
    private val words = "a b c d e f g h i j k l".split(" ")

    @Test
    fun backupCheckAdvancesOnlyOnTheAskedWordsAndBackReturnsToThePhrase() {
        val flow = OnboardingFlow().apply { startCreate(words); beginConfirmation(listOf(1, 4, 9)) }
        // A wrong word is refused, sets wrongWord and leaves the confirmed count at 0.
        assertFalse(flow.pickWord("a"))
        assertTrue(flow.wrongWord)
        assertEquals(0, flow.confirmedWords)
        assertTrue(flow.pickWord("b") && flow.pickWord("e"))
        // Going back mid-check returns to the phrase. The next beginConfirmation starts over, so
        // all three words must be picked again.
        flow.back()
        assertEquals(OnboardingStep.MNEMONIC, flow.step)
        flow.beginConfirmation(listOf(1, 4, 9))
        listOf("b", "e", "j").forEach(flow::pickWord)
        assertEquals(OnboardingStep.SAVE_WALLET, flow.step)
        // Once the check has moved on to SAVE_WALLET, further picks are refused.
        assertFalse(flow.pickWord("b"))
    }

    @Test
    fun pinMustBeEnteredTwiceAlikeBeforeItIsStored() {
        val flow = OnboardingFlow().apply { openWatch(); walletStored() }
        assertEquals(OnboardingStep.PIN, flow.step)
        // The first entry only asks for the confirmation. A different second entry sets
        // pinMismatch and goes back to a first entry, which is why two more equal entries are
        // needed.
        assertFalse(flow.enterPin("123456"))
        assertFalse(flow.enterPin("654321"))
        assertTrue(flow.pinMismatch && !flow.confirmingPin)
        assertFalse(flow.enterPin("123456"))
        assertTrue(flow.enterPin("123456"))
        // back on the PIN step does not leave it.
        flow.back()
        assertEquals(OnboardingStep.PIN, flow.step)
        flow.pinStored()
        assertEquals(OnboardingStep.COMPLETE, flow.step)
    }

    @Test
    fun aPinSetBeforeSkipsPinSetupAndAStoredWalletWithoutOneResumesThere() {
        // With a PIN already set, storing the wallet leads straight to COMPLETE.
        val withPin = OnboardingFlow(pinAlreadySet = true).apply { openImport(); startImport(); walletStored() }
        assertEquals(OnboardingStep.COMPLETE, withPin.step)
        assertEquals(OnboardingStep.PIN, OnboardingFlow(walletAlreadyStored = true).step)
        // Calling walletStored before any create, import or watch path is open fails.
        assertTrue(runCatching { OnboardingFlow().walletStored() }.isFailure)
    }
}
