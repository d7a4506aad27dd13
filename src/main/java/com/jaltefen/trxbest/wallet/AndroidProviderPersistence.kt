/*
 * Stores the user's energy providers as a JSON array string in private SharedPreferences, and the
 * enabled switch of each official provider under its id. Writes use commit.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import org.json.JSONArray
import org.json.JSONObject

class AndroidProviderPersistence(context: Context) : ProviderPersistence {

    private val prefs = context.getSharedPreferences("energy_providers", Context.MODE_PRIVATE)

    // An entry that no longer decodes (unknown network, invalid address) is skipped, not fatal.
    override fun load(): List<ManagedProvider> {
        val array = JSONArray(prefs.getString("providers", "[]"))
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                val o = array.getJSONObject(index)
                ManagedProvider(
                    id = o.getString("id"),
                    network = TronNetwork.valueOf(o.getString("network")),
                    provider = EnergyProvider(
                        o.getString("name"),
                        o.getString("depositAddress"),
                        o.getString("priceTrx"),
                        o.getInt("energyPerUnit"),
                        o.getInt("maxMultiplier"),
                        o.optBoolean("providerOfficial", false),
                    ),
                    isOfficial = o.optBoolean("official", false),
                    isEnabled = o.optBoolean("enabled", true),
                )
            }.getOrNull()
        }
    }

    override fun save(providers: List<ManagedProvider>) {
        val array = JSONArray()
        providers.forEach { managed ->
            array.put(JSONObject()
                .put("id", managed.id)
                .put("network", managed.network.name)
                .put("name", managed.provider.name)
                .put("depositAddress", managed.provider.depositAddress)
                .put("priceTrx", managed.provider.priceTrx)
                .put("energyPerUnit", managed.provider.energyPerUnit)
                .put("maxMultiplier", managed.provider.maxMultiplier)
                .put("providerOfficial", managed.provider.isOfficial)
                .put("official", managed.isOfficial)
                .put("enabled", managed.isEnabled))
        }
        check(prefs.edit().putString("providers", array.toString()).commit())
    }

    override fun loadOfficialEnabled(id: String): Boolean? =
        if (prefs.contains("official_enabled.$id")) prefs.getBoolean("official_enabled.$id", true) else null

    override fun saveOfficialEnabled(id: String, enabled: Boolean) {
        check(prefs.edit().putBoolean("official_enabled.$id", enabled).commit())
    }
}
