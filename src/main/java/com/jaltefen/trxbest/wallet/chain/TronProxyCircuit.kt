package com.jaltefen.trxbest.wallet.chain

/** In-memory server-route cooldown; retry state never survives process death and never stores account data. */
class TronProxyCircuit(private val now: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private val failures = mutableMapOf<TronNetwork, Int>()
    private val openUntil = mutableMapOf<TronNetwork, Long>()

    @Synchronized fun allows(network: TronNetwork): Boolean = now() >= (openUntil[network] ?: Long.MIN_VALUE)

    @Synchronized fun success(network: TronNetwork) { failures.remove(network); openUntil.remove(network) }

    @Synchronized
    fun failure(network: TronNetwork, retryAfterSeconds: Double? = null) {
        if (retryAfterSeconds != null) {
            val cooldown = (retryAfterSeconds.coerceAtLeast(1.0) * 1000).coerceAtMost(Long.MAX_VALUE / 2.0).toLong()
            openUntil[network] = now() + cooldown
            return
        }
        val next = ((failures[network] ?: 0) + 1).coerceAtMost(3)
        failures[network] = next
        if (next >= 3) openUntil[network] = now() + 60_000
    }
}
