/*
 * Stored install identity, challenge signing, registration proofs and discarding a rejected
 * registration.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONObject

interface AppIdentity {
    fun read(): AppIdentityRecord
    fun save(record: AppIdentityRecord)
    fun signature(challenge: String): String
    fun createProof(challenge: String): JSONObject
    fun discardRejectedRegistration()
}
