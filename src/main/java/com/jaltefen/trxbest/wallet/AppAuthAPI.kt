/*
 * Server calls for challenges, install registration and session grants.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONObject

interface AppAuthAPI {
    fun challenge(): String
    fun register(body: JSONObject): AppRegistration
    fun session(body: JSONObject): AppSessionGrant
}
