/*
 * Holds the onboarding wizard's state in plain fields and moves between OnboardingStep values as
 * the UI calls its methods. Creating a wallet goes MNEMONIC, CONFIRM, SAVE_WALLET; importing goes
 * IMPORT, SAVE_WALLET; watching goes WATCH. Each path then reaches PIN, or COMPLETE directly if a
 * PIN already exists. Setting a PIN needs two matching six-digit entries followed by pinStored.
 * Several methods use require, so calling them from the wrong step throws
 * IllegalArgumentException.
 */
package com.jaltefen.trxbest.wallet

class OnboardingFlow(
    pinAlreadySet: Boolean = false,
    walletAlreadyStored: Boolean = false,
) {
    private val hasStoredPin = pinAlreadySet

    /**
     * A stored wallet without a PIN resumes at PIN; every other case starts at WELCOME.
     */
    var step: OnboardingStep =
        if (walletAlreadyStored && !pinAlreadySet) OnboardingStep.PIN else OnboardingStep.WELCOME
        private set

    var challenge: List<Int> = emptyList()
        private set

    var confirmedWords: Int = 0
        private set

    var wrongWord: Boolean = false
        private set

    var pinConfirmed: Boolean = false
        private set

    var pinMismatch: Boolean = false
        private set

    val confirmingPin: Boolean
        get() = firstPin != null

    private var fromImport = false
    private var words = emptyList<String>()
    private var firstPin: String? = null

    fun startCreate(mnemonic: List<String>) {
        require(mnemonic.size == 12)
        words = mnemonic
        fromImport = false
        confirmedWords = 0
        pinConfirmed = false
        step = OnboardingStep.MNEMONIC
    }

    /**
     * The default picks three distinct random positions in ascending order, so the words are asked
     * in mnemonic order. Before startCreate, words is empty, and the default yields no indices,
     * which fails require.
     */
    fun beginConfirmation(indices: List<Int> = words.indices.shuffled().take(3).sorted()) {
        require(indices.size == 3 && indices.distinct().size == 3 &&
            indices.all { it in words.indices })
        challenge = indices
        confirmedWords = 0
        wrongWord = false
        step = OnboardingStep.CONFIRM
    }

    fun pickWord(word: String): Boolean {
        // Picks made outside CONFIRM, or after all three words are confirmed, return false and
        // leave wrongWord unchanged.
        if (step != OnboardingStep.CONFIRM || confirmedWords >= challenge.size) return false
        val ok = words[challenge[confirmedWords]] == word
        wrongWord = !ok
        // Example: with challenge [2, 5, 9], the picks must match words[2], words[5] and words[9]
        // in that order. A wrong pick keeps confirmedWords, so the same position must be retried.
        if (ok && ++confirmedWords == challenge.size) step = OnboardingStep.SAVE_WALLET
        return ok
    }

    fun openImport() {
        fromImport = true
        step = OnboardingStep.IMPORT
    }

    fun openWatch() {
        step = OnboardingStep.WATCH
    }

    fun startImport() {
        require(step == OnboardingStep.IMPORT)
        pinConfirmed = false
        step = OnboardingStep.SAVE_WALLET
    }

    fun walletStored() {
        require(step == OnboardingStep.SAVE_WALLET || step == OnboardingStep.WATCH)
        step = if (hasStoredPin) OnboardingStep.COMPLETE else OnboardingStep.PIN
    }

    /**
     * The first call stores the PIN and returns false. The second call compares against it and
     * clears it either way, so after a mismatch entry starts over from the first PIN.
     */
    fun enterPin(pin: String): Boolean {
        require(step == OnboardingStep.PIN && pin.matches(Regex("[0-9]{6}")))
        val first = firstPin
        if (first == null) {
            firstPin = pin
            pinMismatch = false
            return false
        }
        firstPin = null
        val success = first == pin
        pinConfirmed = success
        pinMismatch = !success
        return success
    }

    fun pinStored() {
        require(step == OnboardingStep.PIN && pinConfirmed)
        step = OnboardingStep.COMPLETE
    }

    fun retryPin() {
        pinConfirmed = false
        firstPin = null
        pinMismatch = false
    }

    /**
     * back always discards a half-entered PIN, even when the step itself does not change.
     */
    fun back() {
        firstPin = null
        pinMismatch = false
        step = when (step) {
            OnboardingStep.WELCOME, OnboardingStep.IMPORT, OnboardingStep.WATCH, OnboardingStep.MNEMONIC -> OnboardingStep.WELCOME
            OnboardingStep.CONFIRM -> OnboardingStep.MNEMONIC
            OnboardingStep.SAVE_WALLET -> if (fromImport) OnboardingStep.IMPORT else OnboardingStep.MNEMONIC
            OnboardingStep.PIN, OnboardingStep.COMPLETE -> step
        }
    }
}

/**
 * Same condition that makes OnboardingFlow start at PIN.
 */
fun shouldRequirePinSetup(hasWallet: Boolean, hasPin: Boolean): Boolean = hasWallet && !hasPin
