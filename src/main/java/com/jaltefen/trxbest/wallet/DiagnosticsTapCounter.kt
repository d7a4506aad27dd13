package com.jaltefen.trxbest.wallet

class DiagnosticsTapCounter {
    private val taps = ArrayDeque<Long>()

    // Returns true once seven taps land within a three-second window.
    fun tap(nowMillis: Long): Boolean {
        // Drops taps 3,000 ms or older, so taps at 0 and 3,000 never count together.
        while (taps.isNotEmpty() && nowMillis - taps.first() >= 3_000) taps.removeFirst()
        taps.addLast(nowMillis)
        if (taps.size < 7) return false
        // After clearing, the next trigger needs seven new taps.
        taps.clear()
        return true
    }
}
