package com.jaltefen.trxbest.wallet

import java.security.MessageDigest
import java.util.concurrent.CancellationException

class PushCoordinator(
    private val store: PushPersistence,
    private val api: PushTransport,
    private val now: () -> Long = System::currentTimeMillis
) {
    fun sync() {
        var record = store.read()
        val cleanupFailure = if (record.legacyInstallId != null && record.legacySecret != null) {
            try {
                api.unregisterLegacy(record)
                store.write(record.copy(
                    legacyInstallId = null,
                    legacySecret = null,
                    legacyToken = null
                ))
                record = store.read()
                null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A legacy cleanup failure is kept only for a 401 on an enabled record with
                // addresses and a token, or when already registered. Otherwise it is rethrown
                // before anything else runs.
                if ((error !is PlatformApiException
                        || error.status != 401
                        || !record.enabled
                        || record.addresses.isEmpty()
                        || record.token.isBlank())
                    && !record.registered) throw error
                error
            }
        } else {
            null
        }
        if (!record.enabled || record.addresses.isEmpty()) {
            if (record.registered) {
                api.unregister(record)
                record = record.copy(
                    registered = false,
                    registeredToken = "",
                    registeredLocale = "",
                    lastSyncFingerprint = "",
                    lastSyncedAt = 0L
                )
            }
            store.write(record.copy(
                error = if (cleanupFailure != null) "legacy_unsubscribe_pending" else null,
                capacity = false,
                retryAt = 0L
            ))
            // The disabled state is saved first, so the cleanup failure surfaces without losing
            // it.
            if (cleanupFailure != null) throw cleanupFailure
            return
        }
        if (record.token.isBlank()) {
            // A kept cleanup failure is still recorded while no token is there to subscribe.
            if (cleanupFailure != null) store.write(record.copy(error = "legacy_unsubscribe_pending"))
            return
        }
        if (!record.registered
            || record.token != record.registeredToken
            || record.locale != record.registeredLocale
        ) {
            record = register(record)
        }
        // Re-read because the store may have changed during register. If push is now off, the
        // recursive call unregisters.
        var current = store.read()
        if (!current.enabled || current.addresses.isEmpty()) {
            sync()
            return
        }
        // Token or locale changed meanwhile, so this stale record is not subscribed.
        if (current.token != record.token || current.locale != record.locale) return
        // A negative age, such as a clock moved back, forces a new subscribe.
        val age = now() - current.lastSyncedAt
        // Skip the subscribe call when nothing changed within the last day
        if (current.lastSyncFingerprint == fingerprint(current) && age >= 0 && age < 24L * 60L * 60L * 1_000L) {
            if (cleanupFailure != null) {
                store.write(current.copy(
                    error = "legacy_unsubscribe_pending"
                ))
            }
            return
        }
        val subscribed = try {
            api.subscribe(current)
        } catch (error: PlatformApiException) {
            // Only a 409 "push_not_registered" is handled. The stored registration is cleared,
            // registered once more, and subscribe is retried.
            if (error.status != 409 || error.code != "push_not_registered") throw error
            val stale = store.read()
            store.write(stale.copy(
                registered = false,
                registeredToken = "",
                registeredLocale = "",
                lastSyncFingerprint = "",
                lastSyncedAt = 0L
            ))
            current = stale
            if (!current.enabled || current.addresses.isEmpty()) {
                sync()
                return
            }
            if (current.token.isBlank()) return
            val renewed = register(store.read())
            current = store.read()
            if (!current.enabled || current.addresses.isEmpty()) {
                sync()
                return
            }
            if (current.token != renewed.token || current.locale != renewed.locale) return
            api.subscribe(current)
        }
        store.write(current.copy(
            error = when {
                subscribed.rejected > 0 -> "subscriptions_rejected"
                current.legacySecret != null -> "legacy_unsubscribe_pending"
                else -> null
            },
            serviceNetwork = subscribed.serviceNetwork ?: current.serviceNetwork,
            capacity = subscribed.capacity,
            retryAt = 0L,
            lastSyncFingerprint = fingerprint(current),
            lastSyncedAt = now()
        ))
        // If push was disabled while subscribing, recurse to unregister.
        current = store.read()
        if (!current.enabled || current.addresses.isEmpty()) {
            sync()
            return
        }
    }

    private fun fingerprint(record: PushRecord): String {
        // Each field is length-prefixed so joins cannot collide: "ab","c" gives "2:ab1:c", while
        // "a","bc" gives "1:a2:bc". Addresses are deduplicated and sorted, so their order never
        // changes the hash.
        val value = (listOf(
            record.token,
            record.network,
            record.hideAmount.toString(),
            record.locale
        ) + record.addresses.distinct().sorted())
            .joinToString("") { "${it.length}:$it" }
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun register(record: PushRecord): PushRecord {
        api.register(record)
        // Legacy fields are cleared only when the legacy token is the token just registered.
        val legacyReset = record.legacyToken != null && record.legacyToken == record.token
        val updated = record.copy(
            registered = true,
            registeredToken = record.token,
            registeredLocale = record.locale,
            legacyInstallId = if (legacyReset) null else record.legacyInstallId,
            legacySecret = if (legacyReset) null else record.legacySecret,
            legacyToken = if (legacyReset) null else record.legacyToken,
            lastSyncFingerprint = "",
            lastSyncedAt = 0L
        )
        store.write(updated)
        return updated
    }
}
