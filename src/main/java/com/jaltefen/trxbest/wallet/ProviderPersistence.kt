/*
 * Loads and saves the managed provider list and per-id enabled flags for official providers.
 */
package com.jaltefen.trxbest.wallet

interface ProviderPersistence {
    fun load(): List<ManagedProvider>
    fun save(providers: List<ManagedProvider>)
    /**
     * By default null, meaning no stored flag, and the save below writes nothing.
     */
    fun loadOfficialEnabled(id: String): Boolean? = null
    fun saveOfficialEnabled(id: String, enabled: Boolean) {}
}
