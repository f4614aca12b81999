/*
 * Streams live edit-lock owners and storefront summaries for one store over a socket, opening a
 * new socket after each session until newSocket returns null. Each attempt routes socket events
 * into a bounded channel, then connects, authenticates and reads a lock snapshot under one
 * 12-second limit. After that it applies lock events to a mutable owner map and emits a copy
 * whenever an owner changes. readStorefrontLockSnapshot and foreignStorefrontLock keep only other
 * users' locks on this store in the profile's organization.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Observe live lock state for one org/store group.
 *
 * Every reconnect drops the owner map and re-reads the group snapshot,
 * then applies only foreign-owned live events.
 */
internal fun StorefrontEditLocks.updates(profile: Profile, store: String): Flow<StorefrontLiveUpdate> =
    flow {
        // The retry wait grows 2s, 4s, 8s, 16s, then stays at 30s, and drops back to 2s after a
        // good snapshot.
        var delayMs = 2_000L
        while (true) {
            val socket = newSocket(profile) ?: return@flow
            // If trySend fails because the 64 slots are full, the channel closes and the session
            // ends, so the next session rebuilds the owners from a fresh snapshot instead of
            // skipping events.
            val events = Channel<Pair<StorefrontLiveEvent, JSONObject>>(64)
            try {
                // Closing the channel ends the event loop below, which leads to teardown and a
                // reconnect.
                socket.on(Socket.EVENT_DISCONNECT) { events.close() }
                for (event in StorefrontLiveEvent.entries) {
                    socket.on(event.wireName) { args ->
                        (args.firstOrNull() as? JSONObject)?.let { payload ->
                            if (events.trySend(event to payload).isFailure) events.close()
                        }
                    }
                }
                // A timeout, a failed connection or a rejected snapshot all give null, which skips
                // straight to teardown.
                val snapshot = withTimeoutOrNull(12_000L) {
                    if (socket.awaitConnection()) {
                        readStorefrontLockSnapshot(socket, profile, store)
                    } else {
                        null
                    }
                }
                if (snapshot != null && socket.connected()) {
                    // The map is copied before mutation, and each Locks update gets its own copy
                    // made with toMap.
                    val owners = snapshot.owners.toMutableMap()
                    emit(StorefrontLiveUpdate.Locks(owners.toMap()))
                    emit(StorefrontLiveUpdate.Connected)
                    delayMs = 2_000L
                    for ((event, payload) in events) {
                        val orgCode = payload.storefrontText("org_code")
                        if (event == StorefrontLiveEvent.Summary) {
                            // A summary without org_code never matches, whatever the snapshot's
                            // scope.
                            if (orgCode == profile.organization) {
                                val summary = payload.optJSONObject("storefront")
                                    ?.let(StorefrontLiveSummary::parse)
                                if (summary != null && summary.store == store) {
                                    emit(StorefrontLiveUpdate.Summary(summary))
                                }
                            }
                            continue
                        }
                        // Scoped snapshots vouch for same-org events;
                        // unscoped snapshots need explicit confirmation.
                        if (orgCode != profile.organization) {
                            // A different non-null org is always dropped, and an event without
                            // org_code is kept only when the snapshot is scoped.
                            if (orgCode != null || !snapshot.scoped) continue
                        }
                        val (id, holder) = payload.foreignStorefrontLock(profile, store)
                            ?: continue
                        // remove and put return the previous value, so an unknown unlock or a
                        // repeat lock by the same holder emits nothing.
                        val changed = if (event == StorefrontLiveEvent.Unlocked) {
                            owners.remove(id) != null
                        } else {
                            owners.put(id, holder) != holder
                        }
                        if (changed) emit(StorefrontLiveUpdate.Locks(owners.toMap()))
                    }
                }
            } finally {
                // This also runs when the collector cancels, so listeners and the connection are
                // always released.
                events.close()
                socket.off()
                socket.disconnect()
            }
            emit(StorefrontLiveUpdate.Disconnected)
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(30_000L)
        }
    }

private suspend fun readStorefrontLockSnapshot(
    socket: Socket,
    profile: Profile,
    store: String,
): StorefrontLockSnapshot? {
    // success must be exactly true, and a missing auth org is accepted.
    val auth = socket.authenticateStorefront(profile) ?: return null
    val authOrg = auth.storefrontText("org_code") ?: auth.storefrontText("orgCode")
    if (auth.opt("success") != true || (authOrg != null && authOrg != profile.organization)) {
        return null
    }
    val body = JSONObject().put("store_code", store)
    val response = socket.awaitAck("storefront:getLocks", body) ?: return null
    val payloadOrg = response.storefrontText("org_code")
    if (payloadOrg != null && payloadOrg != profile.organization) return null
    val list = response.optJSONArray("locks")
    // A response from another org already returned null. Without success or an explicit org match,
    // the snapshot still comes back with no owners.
    val owners = if (response.opt("success") == true &&
        payloadOrg == profile.organization &&
        list != null
    ) {
        buildMap {
            for (i in 0 until list.length()) {
                val entry = list.optJSONObject(i) ?: continue
                val (id, holder) = entry.foreignStorefrontLock(profile, store) ?: continue
                put(id, holder)
            }
        }
    } else {
        emptyMap()
    }
    // The snapshot is scoped when either the auth reply or the lock response names the profile's
    // organization.
    return StorefrontLockSnapshot(
        scoped = authOrg == profile.organization ||
            (response.opt("success") == true && payloadOrg == profile.organization),
        owners = owners,
    )
}

/** Id plus owner name for another user's lock on this store. */
private fun JSONObject.foreignStorefrontLock(profile: Profile, store: String): Pair<String, String>? {
    val id = storefrontText("storefrontId") ?: return null
    val userId = storefrontText("userId") ?: return null
    val orgCode = storefrontText("org_code")
    if (orgCode != null && orgCode != profile.organization) return null
    // The user's own locks are skipped, and a missing userName becomes an empty string.
    if (storefrontText("storeCode") != store || userId == profile.id) return null
    return id to storefrontText("userName").orEmpty()
}
