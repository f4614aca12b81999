/*
 * Keeps per-position edit locks for a no-sales store over a Socket.IO connection, limited to the
 * profile's organization. The bound socket lives in a state flow, and each request checks again
 * after every await that the socket has not been swapped. acquire reads other users' locks through
 * snapshot first and only then asks the server for the lock. A lease counts only while its own
 * socket is still bound and connected.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import io.socket.client.Socket
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class NoSalesPositionLocks(private val profile: Profile) {
    private val mutableConnection = MutableStateFlow<Socket?>(null); val connection = mutableConnection.asStateFlow()

    fun bind(socket: Socket) { mutableConnection.value = socket }
    /**
     * compareAndSet stops a late unbind of an old socket from clearing a newer socket that was
     * bound after it.
     */
    fun unbind(socket: Socket) { mutableConnection.compareAndSet(socket, null) }
    /**
     * A reconnect binds a new socket, so a lease taken on the old one stops counting here.
     */
    fun holding(lease: NoSalesPositionLease, position: NoSalesPositionId) = lease.id == position && lease.socket === connection.value && lease.socket.connected()

    // Positions of the store locked by other users of this organization, mapped to the holder's name.
    suspend fun snapshot(store: String): Map<NoSalesPositionId, String>? {
        val socket = connection.value ?: return null
        val response = withTimeoutOrNull(8_000) {
            socket.awaitAck("nosales:getLocks", JSONObject()
                .put("store_code", store))
        } ?: return null
        // The answer is dropped if the socket changed while waiting, the org code is missing or
        // foreign, or success is anything but Boolean true.
        if (socket !== connection.value ||
            !response.hasScope(profile.organization, true) ||
            response.opt("success") != true
        ) return null
        val locks = response.optJSONArray("locks") ?: return null
        // A list longer than 10,000 entries rejects the whole snapshot instead of cutting it
        // short.
        if (locks.length() > 10_000) return null
        return buildMap {
            repeat(locks.length()) { index ->
                val lock = locks.optJSONObject(index) ?: return@repeat
                // This user's own locks are skipped, so acquire never reports its own position as
                // Occupied.
                if (!lock.hasScope(profile.organization, false) ||
                    lock.lockId("storeCode") != store ||
                    lock.lockId("userId") == profile.id
                ) return@repeat
                val productId = lock.lockId("productId") ?: return@repeat
                put(NoSalesPositionId(store, productId), lock.lockId("userName").orEmpty())
            }
        }
    }

    suspend fun acquire(row: NoSalesWireRow): NoSalesLockResult {
        val socket = connection.value ?: return NoSalesLockResult.Unavailable
        // Without a readable snapshot no lock request is sent.
        val locks = snapshot(row.storeCode) ?: return NoSalesLockResult.Unavailable
        val id = row.positionId
        if (id in locks) return NoSalesLockResult.Occupied
        if (socket !== connection.value) return NoSalesLockResult.Unavailable
        val lease = NoSalesPositionLease(socket, id)
        val body = lease.id.payload()
            .put("productName", row.productName ?: row.productId)
        // Stays false on timeout, exception or cancellation, which makes the finally block release
        // the lease.
        var answered = false
        try {
            val response = withTimeoutOrNull(5_000) {
                socket.awaitAck("nosales:lock", body)
            }
            answered = response != null && response.hasScope(profile.organization, false)
            if (!answered || socket !== connection.value) return NoSalesLockResult.Unavailable
            return when {
                response?.opt("success") == true -> NoSalesLockResult.Acquired(lease)
                // The isNull check keeps an explicit JSON null in lockedBy from counting as
                // Occupied.
                response?.opt("lockedBy") != null && !response.isNull("lockedBy") ->
                    NoSalesLockResult.Occupied
                else -> NoSalesLockResult.Unavailable
            }
        } finally {
            // Without a scoped answer from the server the lock may be half taken, so give it back.
            if (!answered) withContext(NonCancellable) { release(lease) }
        }
    }

    suspend fun release(lease: NoSalesPositionLease) {
        // The unlock ack is awaited for at most one second, and its result is ignored.
        if (lease.socket !== connection.value || !lease.socket.connected()) return
        withTimeoutOrNull(1_000) {
            lease.socket.awaitAck("nosales:unlock", lease.id.payload())
        }
    }
}

internal val NoSalesWireRow.positionId: NoSalesPositionId
    get() = NoSalesPositionId(storeCode, productId)

/**
 * Strings are trimmed and blank ones become null; Int or Long 42 becomes "42"; other types, such
 * as doubles, give null.
 */
internal fun JSONObject.lockId(key: String): String? =
    when (val value = opt(key)) {
        is String -> value.trim().takeIf { it.isNotEmpty() }
        is Int, is Long -> value.toString()
        else -> null
    }

// Every organization code present must match; having none is accepted only when not required.
internal fun JSONObject.hasScope(organization: String, required: Boolean): Boolean {
    // Both key spellings are read, so org_code "A" with orgCode "B" fails for organization "A".
    val orgCodes = listOfNotNull(opt("org_code"), opt("orgCode"))
    return (!required || orgCodes.isNotEmpty()) &&
        orgCodes.all { it == organization }
}
