/*
 * Keeps the per-network list of rental providers, combining user entries loaded from persistence
 * with one official provider per network whose quote is cached in volatile fields by loadOfficial.
 * Each user-list change builds a new list, saves it, then replaces the in-memory copy, so a failed
 * save leaves memory unchanged. The official provider's enabled flag is stored separately and
 * cached in a map on first read. recommended picks the cheapest usable provider, and validateQuote
 * rechecks the official quote before it is used.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Source of truth for the user's list of rental providers.
 * Persisted via [ProviderPersistence]; load/save failures propagate.
 */
class ProviderStore(
    private val persistence: ProviderPersistence,
    officialConfig: OfficialProviderConfig? = null,
) {
    private companion object {
        const val MAINNET_OFFICIAL_ID = "trxbest-flash-1"
        const val NILE_OFFICIAL_ID = "nile-official-test-only"
    }

    /**
     * Null without a config, so loadOfficial falls back to the pinned Nile quote and fails on
     * mainnet.
     */
    private val quotes = officialConfig?.flashQuotes
    @Volatile private var nileOfficial: EnergyProvider? = FlashRentQuoteApi.pinnedNile
    /**
     * Mainnet starts empty, so its official provider stays out of providers() until a refresh
     * succeeds.
     */
    @Volatile private var mainnetOfficial: EnergyProvider? = null
    /**
     * Official entries are built on the fly and never stored, so a persisted official entry makes
     * construction fail.
     */
    private val userProviders = persistence.load()
        .also { require(it.none { provider -> provider.isOfficial }) }
        .toMutableList()
    private val officialEnabled = mutableMapOf<String, Boolean>()

    /** The official Best provider first (when available), then the user's own
     *  for this network in storage order. */
    fun providers(network: TronNetwork): List<ManagedProvider> =
        listOfNotNull(official(network)) + userProviders.filter { it.network == network }

    /** Loads and caches the official quote; returns `false` when it is unavailable. */
    fun refreshOfficial(network: TronNetwork): Boolean =
        try { loadOfficial(network); true } catch (_: FlashQuoteUnavailable) { false }

    /**
     * The refresh result is ignored: after a failure this still ranks the previously cached quote
     * and the user's providers.
     */
    suspend fun refreshRecommended(network: TronNetwork): EnergyProvider? {
        runInterruptible(Dispatchers.IO) { refreshOfficial(network) }
        return recommended(network)
    }

    /** Stale-quote guard: for the official provider, reloads the quote and
     *  throws [FlashQuoteChanged] if it differs from [selected] or the official
     *  provider is disabled or absent. */
    @Throws(FlashQuoteChanged::class)
    suspend fun validateQuote(network: TronNetwork, selected: EnergyProvider) {
        // User providers have no remote quote, so they pass unchecked.
        if (!selected.isOfficial) return
        val latest = runInterruptible(Dispatchers.IO) { loadOfficial(network) }
        // loadOfficial has just replaced the cache, so official() sees the new quote;
        // FlashQuoteUnavailable from the reload also propagates.
        if (latest != selected || official(network)?.canPay != true) throw FlashQuoteChanged()
    }

    private fun loadOfficial(network: TronNetwork): EnergyProvider {
        val loaded = quotes?.latest(network)
            ?: if (network == TronNetwork.NILE) FlashRentQuoteApi.pinnedNile
            else throw FlashQuoteUnavailable()
        when (network) {
            TronNetwork.NILE -> nileOfficial = loaded
            TronNetwork.MAINNET -> mainnetOfficial = loaded
        }
        return loaded
    }

    /**
     * Compares price per unit of energy by cross-multiplying, which avoids division: "3" TRX for
     * 65000 against "2" for 32000 gives 3×32000=96000 < 2×65000=130000, so the first wins. Ties
     * keep the earlier entry, so the official provider wins ties; an empty list gives null; an
     * unparseable priceTrx throws.
     */
    fun recommended(network: TronNetwork): EnergyProvider? =
        providers(network).filter { it.canPay }
            .minWithOrNull { a, b ->
                (BigDecimal(a.provider.priceTrx) * BigDecimal(b.provider.energyPerUnit))
                    .compareTo(BigDecimal(b.provider.priceTrx) * BigDecimal(a.provider.energyPerUnit))
            }
            ?.provider

    /** Adds a new provider, validates the inputs, persists the updated list,
     *  and returns the new ManagedProvider. */
    fun addUserProvider(
        network: TronNetwork, name: String, depositAddress: String,
        priceTrx: String, energyPerUnit: Int, maxMultiplier: Int,
    ): ManagedProvider {
        // Fails before anything is built or saved.
        require(maxMultiplier in 1..20)
        val address = depositAddress.trim()
        val resolvedName =
            name.trim().ifEmpty { "${address.take(6)}...${address.takeLast(6)}" }
        val provider = EnergyProvider(resolvedName, address, priceTrx, energyPerUnit, maxMultiplier)
        val id = UUID.randomUUID().toString()
        val managed = ManagedProvider(id, network, provider)
        // The event is tracked only after the save succeeds.
        persist(userProviders + managed)
        WalletAnalytics.track(AnalyticsEvent.PROVIDER_ADDED)
        return managed
    }

    /** Edits an existing user provider. Returns `false` if [id] doesn't match a
     *  user provider on [network]. */
    fun updateUserProvider(
        network: TronNetwork, id: String, name: String, depositAddress: String,
        priceTrx: String, energyPerUnit: Int, maxMultiplier: Int,
    ): Boolean {
        val index = userProviders.indexOfFirst { it.id == id && it.network == network }
        // The lookup runs before validation, so an unknown id returns false even when
        // maxMultiplier is out of range.
        if (index < 0) return false
        require(maxMultiplier in 1..20)
        val address = depositAddress.trim()
        val resolvedName =
            name.trim().ifEmpty { "${address.take(6)}...${address.takeLast(6)}" }
        val updated = userProviders.toMutableList()
        // copy keeps the id, network and enabled flag.
        updated[index] = updated[index].copy(
            provider = EnergyProvider(resolvedName, address, priceTrx, energyPerUnit, maxMultiplier),
        )
        persist(updated)
        return true
    }

    fun setEnabled(network: TronNetwork, id: String, enabled: Boolean): Boolean {
        // This matches the official id only while that network's quote is loaded.
        if (official(network)?.id == id) {
            persistence.saveOfficialEnabled(id, enabled)
            officialEnabled[id] = enabled
            WalletAnalytics.track(AnalyticsEvent.PROVIDER_TOGGLED, AnalyticsKey.ENABLED to AnalyticsValue.bool(enabled))
            return true
        }
        val index = userProviders.indexOfFirst { it.id == id && it.network == network }
        if (index < 0) return false
        val updated = userProviders.toMutableList()
        updated[index] = updated[index].copy(isEnabled = enabled)
        persist(updated)
        WalletAnalytics.track(AnalyticsEvent.PROVIDER_TOGGLED, AnalyticsKey.ENABLED to AnalyticsValue.bool(enabled))
        return true
    }

    fun delete(network: TronNetwork, id: String): Boolean {
        val updated = userProviders.filterNot { it.id == id && it.network == network }
        // An unchanged size means nothing matched.
        if (updated.size == userProviders.size) return false
        persist(updated)
        return true
    }

    /**
     * Saving before replacing the list keeps memory unchanged when the save throws.
     */
    private fun persist(entries: List<ManagedProvider>) {
        persistence.save(entries)
        userProviders.clear()
        userProviders.addAll(entries)
    }

    private fun enabled(id: String, default: Boolean): Boolean {
        officialEnabled[id]?.let { return it }
        // Order: the cached value, then the stored value, then the default; the result is cached
        // for later calls.
        return (persistence.loadOfficialEnabled(id) ?: default).also { officialEnabled[id] = it }
    }

    private fun official(network: TronNetwork): ManagedProvider? {
        val id = if (network == TronNetwork.NILE) NILE_OFFICIAL_ID else MAINNET_OFFICIAL_ID
        val provider = when (network) {
            TronNetwork.NILE -> nileOfficial
            TronNetwork.MAINNET -> mainnetOfficial
        } ?: return null
        return ManagedProvider(id, network, provider, true, enabled(id, true))
    }
}
