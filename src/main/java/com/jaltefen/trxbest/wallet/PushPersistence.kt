/*
 * Contract for loading and saving one whole PushRecord.
 */
package com.jaltefen.trxbest.wallet

interface PushPersistence {
    fun read(): PushRecord
    fun write(record: PushRecord)
}
