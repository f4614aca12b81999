/*
 * Parses the server's user roster and keeps a shared activity flow, with the user count and online
 * ids, for one session while a socket is served. serve binds the socket, seeds the flow and starts
 * a refresh. When it is cancelled, it unbinds the socket and clears the online set.
 * presenceChanged applies live presence events and stamps each one with a revision number. refresh
 * asks for the roster and the online list at the same time, then merges them, keeping live state
 * for users whose revision is newer than the one it started from. A mutex lets only one refresh
 * run at a time, and the flow is written only when it belongs to this channel's session.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/* Returns null if any row is malformed, belongs to another organization, or ids repeat. */
fun JSONObject.managedUserRoster(organization: String): List<ManagedUser>? {
    // The whole payload must match the organization before any row is read.
    if (!matchesOrganization(organization, false)) return null
    val users = optJSONArray("users") ?: return null
    // A return null inside this inline builder exits the whole function, so one bad row throws
    // away the entire roster.
    return List(users.length()) { index ->
        val item = users.optJSONObject(index) ?: return null
        if (!item.matchesOrganization(organization, false)) return null
        // Id, username, full name and role are required; the store, last-seen and version fields
        // may be null.
        ManagedUser(
            item.lockId("id") ?: return null,
            item.storefrontText("username") ?: return null,
            item.storefrontText("fullName") ?: return null,
            item.storefrontText("role") ?: return null,
            item.storefrontText("storeCode"),
            item.storefrontText("storeName"),
            item.optBoolean("isActive"),
            item.optBoolean("isOnline"),
            messengerTimestamp(item.storefrontText("lastSeenAt")),
            item.storefrontText("appVersion"),
        )
    }.takeIf { rows -> rows.map(ManagedUser::id).toSet().size == rows.size }
}

class ManagedUserChannel(
    val session: Session,
    private val activity: MutableStateFlow<ManagedUserActivity?>,
) {
    /**
     * Non-null only while serve runs; the other methods use it to tell whether the channel is
     * live.
     */
    private var peer: Socket? = null
    /**
     * Counter raised on each presence event; revisions maps each user to the counter value of
     * their latest event.
     */
    private var revision = 0L
    private val revisions = mutableMapOf<String, Long>()
    private val refreshLock = Mutex()

    suspend fun serve(socket: Socket) {
        coroutineScope {
            peer = socket
            // Identity comparison replaces state left by any other session object, even one that
            // is equal.
            if (activity.value?.session !== session) activity.value = ManagedUserActivity(session)
            try {
                // UNDISPATCHED runs refresh up to its first suspension before awaitCancellation,
                // so the roster requests go out at once.
                launch(start = CoroutineStart.UNDISPATCHED) { refresh() }
                awaitCancellation()
            } finally {
                peer = null
                revisions.clear()
                val current = activity.value
                // Only the online set is dropped; the last known total stays.
                if (current != null && current.session === session) activity.value = current.copy(online = null)
            }
        }
    }

    fun presenceChanged(user: String, online: Boolean) {
        if (peer == null) return
        // Events are ignored until serve has seeded the flow for this session.
        val current = activity.value?.takeIf { it.session === session } ?: return
        val visible = current.online ?: emptySet()
        revision += 1
        revisions[user] = revision
        activity.value = current.copy(online = if (online) visible + user else visible - user)
    }

    suspend fun notifyProfileUpdated(user: String) {
        val socket = peer ?: return
        if (!socket.connected()) return
        // Without a chat session, a plain event is sent with no acknowledgement; otherwise the
        // verified event's acknowledgement is awaited.
        val chatSession = session.chatSession ?: run {
            socket.emit("user:profile_updated", JSONObject().put("userId", user))
            return
        }
        socket.awaitVerifiedAccountAck(
            "user:verified:publish_profile_update",
            chatSession,
            JSONObject().put("user_id", user),
        )
    }

    /**
     * Returns the parsed roster, or null when the channel is unbound, the socket changed or
     * dropped during the requests, or the flow belongs to another session.
     */
    suspend fun refresh(): List<ManagedUser>? = refreshLock.withLock {
        val socket = peer ?: return null
        val beforeRevision = revision
        val organization = session.profile.organization
        val snapshot = coroutineScope {
            val usersRequest = async {
                // Each request gives up after three seconds and yields null, so one failed side
                // does not void the other.
                withTimeoutOrNull(3_000L) {
                    socket.awaitAck("users:getAll", JSONObject())
                }
                    ?.takeIf { it.opt("success") == true }
                    ?.let { it.managedUserRoster(organization) }
            }
            val onlineRequest = async {
                val acknowledgement = withTimeoutOrNull(3_000L) {
                    socket.awaitAck("users:getOnline", JSONObject())
                }
                val payload = acknowledgement
                    ?.takeIf {
                        it.opt("success") == true &&
                            it.matchesOrganization(organization, false)
                    }
                    ?.optJSONArray("users") ?: return@async null
                // Malformed or foreign entries are skipped here, while in the roster they void the
                // whole list.
                buildSet<String> {
                    for (index in 0 until payload.length()) {
                        val item = payload.optJSONObject(index)
                            ?: continue
                        if (item.matchesOrganization(organization, false)) {
                            item.lockId("userId")?.let(::add)
                        }
                    }
                }
            }
            Pair(usersRequest.await(), onlineRequest.await())
        }
        val (loadedUsers, onlineIds) = snapshot
        // Results are dropped if serve ended or a new socket was bound during the wait.
        if (peer !== socket || !socket.connected()) return null
        val current = activity.value?.takeIf { it.session === session } ?: return null
        // If the online list failed, the roster's own flags are used instead, and root users are
        // excluded only on this path.
        val onlineUserIds = onlineIds ?: loadedUsers?.filter(ManagedUser::visibleOnline)?.mapTo(mutableSetOf()) { it.id }
        // Users whose presence changed while the request was running keep their live state.
        val nextOnline = onlineUserIds?.let { full ->
            val changed = revisions.filterValues { it > beforeRevision }.keys
            // Example: beforeRevision is 4 and user a went offline at revision 5; the server still
            // lists a, but a is taken from visible, where it is absent, so a stays offline.
            val visible = current.online ?: emptySet()
            (full - changed) + (visible intersect changed)
        }
        // Newer entries are kept, so the next refresh still protects those users.
        revisions.entries.removeAll { it.value <= beforeRevision }
        // A failed request leaves its field unchanged rather than clearing it.
        activity.value = current.copy(total = loadedUsers?.size ?: current.total, online = nextOnline ?: current.online)
        return loadedUsers
    }
}
