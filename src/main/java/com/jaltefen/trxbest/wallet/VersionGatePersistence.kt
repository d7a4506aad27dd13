/*
 * Stores the version info, forced build and dismissed build that VersionGate reads and updates.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONException

interface VersionGatePersistence {
    @Throws(JSONException::class)
    fun save(info: VersionInfo)

    fun load(): VersionInfo?

    fun forcedBuild(): Int?

    fun force(build: Int)

    fun dismissedBuild(): Int

    fun dismiss(build: Int)
}
