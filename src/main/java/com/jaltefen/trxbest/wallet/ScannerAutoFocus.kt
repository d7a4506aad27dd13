/*
 * Repeats camera focus requests only when mode is "auto". Each finished or throwing request
 * schedules a retry 1.5 s later, until `stop` runs. `stop` clears the pending retry and, if
 * focusing had started, cancels focus.
 */
package com.jaltefen.trxbest.wallet

class ScannerAutoFocus(
  private val mode: String?,
  private val requestFocus: (() -> Unit) -> Unit,
  private val cancelFocus: () -> Unit,
  private val postDelayed: (Runnable, Long) -> Unit,
  private val removeCallbacks: (Runnable) -> Unit
) {
  private var started = false
  private var stopped = false
  private val retry = Runnable { focus() }

  fun start() {
    if (started || stopped || mode != "auto") return
    started = true
    focus()
  }

  private fun focus() {
    if (stopped) return
    try {
      requestFocus { scheduleRetry() }
    } catch (_: RuntimeException) {
      scheduleRetry()
    }
  }

  private fun scheduleRetry() {
    if (stopped) return
    // Removing the retry before reposting keeps at most one retry pending.
    removeCallbacks(retry)
    postDelayed(retry, 1_500L)
  }

  fun stop() {
    if (stopped) return
    stopped = true
    removeCallbacks(retry)
    if (started) runCatching { cancelFocus() }
  }

  companion object {
    /**
     * Prefers continuous modes and returns null if none is supported or the list is null.
     */
    fun selectMode(supported: List<String>?) = listOf("continuous-picture", "continuous-video", "auto")
      .firstOrNull { supported?.contains(it) == true }
  }
}
