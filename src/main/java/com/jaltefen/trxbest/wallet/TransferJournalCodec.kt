/*
 * Turns the pending-transfer journal into a JSON array string and back, with one object per
 * PendingTransfer and one key per field. encode writes each field under a name and decode reads
 * the same names, so renaming a key on one side only would quietly reset that field to its default
 * on the next load. Only id, network, sender, recipient, amount, token, state and createdAt are
 * required when reading. Every other field falls back to null, zero, false or an empty list.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONArray
import org.json.JSONObject

internal object TransferJournalCodec {
    /**
     * Throws JSONException if the text is not a JSON array, an element is not an object, or a
     * required key is missing. Throws IllegalArgumentException if state is not a TransferState
     * name. No record is skipped, so one bad record fails the whole load, while an empty array
     * gives an empty list.
     */
    fun decode(json: String): List<PendingTransfer> = JSONArray(json).let { array ->
        (0 until array.length()).map { index ->
            val o = array.getJSONObject(index)
            // Two null rules apply here. Optional text goes through optString and ifBlank, so an
            // empty string also reads back as null, and timestamps go through optLong and takeIf,
            // so a stored 0 reads as null. Fields read through isNull keep a stored 0, so
            // rentalUnits 0 stays 0 while rentalPaidAt 0 becomes null.
            PendingTransfer(
                id = o.getString("id"), network = o.getString("network"), sender = o.getString("sender"),
                recipient = o.getString("recipient"), amount = o.getString("amount"), token = o.getString("token"),
                state = TransferState.valueOf(o.getString("state")),
                providerAddress = o.optString("providerAddress").ifBlank { null },
                rentalTxID = o.optString("rentalTxID").ifBlank { null },
                transferTxID = o.optString("transferTxID").ifBlank { null },
                energyTarget = o.optLong("energyTarget"),
                rentalPaidAt = o.optLong("rentalPaidAt").takeIf { it > 0L },
                createdAt = o.getLong("createdAt"),
                rentalProviderName = if (o.isNull("rentalProviderName")) null else o.getString("rentalProviderName"),
                rentalPaidSun = if (o.isNull("rentalPaidSun")) null else o.getLong("rentalPaidSun"),
                rentalUnits = if (o.isNull("rentalUnits")) null else o.getInt("rentalUnits"),
                rentalEnergyExpected = if (o.isNull("rentalEnergyExpected")) null else o.getLong("rentalEnergyExpected"),
                confirmedAt = o.optLong("confirmedAt").takeIf { it > 0L },
                isPromo = o.optBoolean("isPromo"),
                promoClaimTxId = o.optString("promoClaimTxId").ifBlank { null },
                isFeePay = o.optBoolean("isFeePay"),
                feePayOrderId = o.optString("feePayOrderId").ifBlank { null },
                feeTxID = o.optString("feeTxID").ifBlank { null },
                feeUsdt = o.optString("feeUsdt").ifBlank { null },
                feeRetryAt = o.optLong("feeRetryAt").takeIf { it > 0L },
                originalTransferTxID = o.optString("originalTransferTxID").ifBlank { null },
                originalOrderId = o.optString("originalOrderId").ifBlank { null },
                rentalOfficial = if (o.isNull("rentalOfficial")) null else o.getBoolean("rentalOfficial"),
                broadcastStartedAt = o.optLong("broadcastStartedAt").takeIf { it > 0L },
                batchID = o.optString("batchID").ifBlank { null },
                batchIndex = if (o.isNull("batchIndex")) null else o.getInt("batchIndex"),
                energyNeeded = o.optInt("energyNeeded"),
                failureReason = o.optString("failureReason").ifBlank { null },
                rentalGroupID = o.optString("rentalGroupID").ifBlank { null },
                rentalPlan = o.optJSONArray("rentalPlan")?.let { plan -> (0 until plan.length()).map { plan.getLong(it) } } ?: emptyList(),
                rentalPayments = o.optJSONArray("rentalPayments")?.let { payments ->
                    (0 until payments.length()).map { i ->
                        val payment = payments.getJSONObject(i)
                        // The arguments are positional as txID, amountSun, accepted, and a payment
                        // with no accepted key decodes with accepted false.
                        RentalPayment(payment.getString("txID"), payment.getLong("amountSun"), payment.optBoolean("accepted"))
                    }
                } ?: emptyList(),
                rentalArrived = if (o.isNull("rentalArrived")) null else o.getBoolean("rentalArrived")
            )
        }
    }

    /**
     * In org.json, put with a null value removes the key, so null fields are left out of the
     * output and decode reads them back as null. For example, a null rentalPaidAt writes no key,
     * optLong then returns 0, and takeIf turns that into null. state is stored by its enum name so
     * that decode's valueOf matches it.
     */
    fun encode(records: List<PendingTransfer>): String = JSONArray().also { array ->
        records.forEach { r ->
            array.put(JSONObject()
                .put("id", r.id).put("network", r.network).put("sender", r.sender).put("recipient", r.recipient)
                .put("amount", r.amount).put("token", r.token).put("state", r.state.name)
                .put("providerAddress", r.providerAddress).put("rentalTxID", r.rentalTxID).put("transferTxID", r.transferTxID)
                .put("energyTarget", r.energyTarget).put("rentalPaidAt", r.rentalPaidAt).put("createdAt", r.createdAt)
                .put("rentalProviderName", r.rentalProviderName).put("rentalPaidSun", r.rentalPaidSun)
                .put("rentalUnits", r.rentalUnits).put("rentalEnergyExpected", r.rentalEnergyExpected).put("rentalArrived", r.rentalArrived).put("confirmedAt", r.confirmedAt)
                .put("isPromo", r.isPromo).put("promoClaimTxId", r.promoClaimTxId)
                .put("isFeePay", r.isFeePay).put("feePayOrderId", r.feePayOrderId).put("feeTxID", r.feeTxID)
                .put("feeUsdt", r.feeUsdt).put("feeRetryAt", r.feeRetryAt)
                .put("originalTransferTxID", r.originalTransferTxID).put("originalOrderId", r.originalOrderId)
                .put("rentalOfficial", r.rentalOfficial)
                .put("broadcastStartedAt", r.broadcastStartedAt)
                .put("batchID", r.batchID).put("batchIndex", r.batchIndex).put("energyNeeded", r.energyNeeded)
                .put("failureReason", r.failureReason).put("rentalGroupID", r.rentalGroupID)
                .put("rentalPlan", JSONArray(r.rentalPlan))
                .put("rentalPayments", JSONArray().also { payments ->
                    r.rentalPayments.forEach { payment ->
                        payments.put(JSONObject().put("txID", payment.txID).put("amountSun", payment.amountSun).put("accepted", payment.accepted))
                    }
                })
            )
        }
    }.toString()
}
