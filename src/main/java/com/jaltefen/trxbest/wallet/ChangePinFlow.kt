/*
 * Drives a PIN change through three six-digit entries held in Compose state. The current PIN is
 * checked with verify, then a new PIN is typed twice, and it goes to save only when both entries
 * match, after which onDone runs. append does all the work when the sixth digit arrives and sets
 * busy while it does. append and delete are ignored while busy, after a save error, or once
 * completed.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

/** Walks the change-PIN verify → set-new → confirm state machine. */
class ChangePinFlow(
    private val verify: suspend (String) -> Boolean,
    private val save: suspend (String) -> Unit,
    private val onDone: () -> Unit,
) {
    /**
     * Set only after a successful save, and reset leaves it unchanged, so append and delete stay
     * disabled afterwards.
     */
    private var completed = false

    var step by mutableStateOf(ChangePinStep.VERIFY_CURRENT)
        private set

    /** In progress while the current input reaches its 6th digit and is verified/saved asynchronously. */
    var busy by mutableStateOf(false)
        private set
    var input by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** A verify or save failure; blocks input until cleared explicitly. */
    var saveError by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the first new-PIN entry between SET_NEW and CONFIRM, and is cleared on a mismatch or a
     * successful save.
     */
    private var firstEntry = ""

    /** Appends [digit] (0-9); on reaching 6 digits, verifies (step 1), advances (step 2), or
     * compares and saves (step 3). */
    suspend fun append(digit: Int) {
        if (busy || digit !in 0..9 || input.length >= 6 || saveError != null || completed) return
        error = null
        input += digit.toString()
        if (input.length == 6) {
            // The finally below clears busy on every exit, including the early return after a
            // failed save and a rethrown cancellation.
            busy = true
            try {
                when (step) {
                    ChangePinStep.VERIFY_CURRENT -> {
                        try {
                            if (verify(input)) {
                                step = ChangePinStep.SET_NEW
                            } else {
                                error = "PIN 码错误,请重试。"
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown rather than shown as saveError, so the
                            // coroutine stops and step and input are left as they were.
                            throw e
                        } catch (e: Exception) {
                            saveError = e.localizedMessage ?: "读取 PIN 失败，请重试"
                        }
                        // Runs after a correct PIN, a wrong PIN or a caught failure, so the next
                        // attempt starts empty.
                        input = ""
                    }
                    ChangePinStep.SET_NEW -> {
                        firstEntry = input
                        input = ""
                        step = ChangePinStep.CONFIRM
                    }
                    ChangePinStep.CONFIRM -> {
                        if (input != firstEntry) {
                            firstEntry = ""
                            input = ""
                            step = ChangePinStep.SET_NEW
                            error = "两次输入不一致,请重新设置。"
                        } else {
                            try {
                                save(input)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                saveError = e.localizedMessage ?: "保存 PIN 失败，请重试"
                                // input and firstEntry are kept, so after dismissSaveError the
                                // user can delete a digit, retype it and retry the save.
                                return
                            }
                            completed = true
                            firstEntry = ""
                            input = ""
                            onDone()
                        }
                    }
                }
            } finally {
                busy = false
            }
        }
    }

    fun reset() {
        step = ChangePinStep.VERIFY_CURRENT
        input = ""
        firstEntry = ""
        error = null
        saveError = null
    }

    fun delete() {
        if (busy || saveError != null || completed) return
        input = input.dropLast(1)
    }

    fun dismissSaveError() {
        saveError = null
    }
}
