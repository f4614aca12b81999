/*
 * Turns one account's socket connection into a cold Flow of AccountLiveUpdate values and
 * reconnects until newSocket yields null or an exception ends the flow. In each pass, handlers
 * registered on a fresh socket filter JSON events by organization and by two per-socket
 * authentication gates, then push typed updates into a bounded channel. After the server accepts
 * authentication, the optional collaborators are bound, Connected is emitted, and
 * runAccountSession consumes the channels until it returns. A finally block then unbinds
 * everything, cancels the channels and disconnects before the backoff delay. The two extension
 * helpers at the end parse the no-sales dates reply and check organization codes.
 */
package com.bravilia.aa.nativeapp

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

/**
 * Each of these names gets the same handler, which emits TasksChanged. It is gated on
 * presenceAuthenticated, so it only fires once the server has confirmed the chat scope, not merely
 * the login.
 */
private val taskChangeEvents = listOf(
    "tasks:created",
    "tasks:status_updated",
    "tasks:photos_updated",
    "tasks:comment_added",
    "tasks:deleted"
)

/**
 * Registered only when profile.canSearch is true. Each event becomes NoSalesChanged carrying an
 * optional store code.
 */
private val noSalesChangeEvents = listOf(
    "nosales:created",
    "nosales:updated",
    "nosales:deleted"
)

/**
 * The flow is cold, so every collection runs its own reconnect loop. It finishes normally only
 * when newSocket returns null. Any exception is rethrown after the socket has been torn down.
 */
internal fun StorefrontEditLocks.accountUpdates(
    profile: Profile,
    reportDateRequests: Flow<Unit>,
    positionLocks: NoSalesPositionLocks,
    chat: AccountChat?,
    notes: AccountNotes?,
    chatReadOnly: Boolean = false,
    managedUsers: ManagedUserChannel? = null,
    rolePermissions: RolePermissionNotifications? = null,
    emergencyInbox: EmergencyInbox? = null,
    maintenanceAdministration: MaintenanceAdministration? = null,
    pushRegistration: AccountPushRegistration? = null
): Flow<AccountLiveUpdate> = flow {
    // The chat session is taken from chat first and from rolePermissions otherwise. It may stay
    // null, and it is passed as-is to authentication.
    val chatSession = chat?.session?.chatSession ?: rolePermissions?.session?.chatSession
    // This stays false until a session has returned normally. It is reported in Connected so a
    // collector can tell a reconnect from the first connection.
    var hadSession = false
    // The delay in milliseconds before the next attempt. It doubles after every pass and is capped
    // at 30000, giving 2000, 4000, 8000, 16000 and then 30000. A successful authentication resets
    // it to 2000.
    var backoff = 2_000L
    while (true) {
        // A null socket ends the flow without an error and without emitting Disconnected.
        val socket = newSocket(profile) ?: return@flow
        // authenticated opens most handlers once the server accepts the login.
        // presenceAuthenticated additionally requires the confirmed chat scope. Both are created
        // fresh for every socket, so handlers left on an old socket cannot open the gates of a new
        // one.
        var authenticated = AtomicBoolean(false)
        var presenceAuthenticated = AtomicBoolean(false)
        // Handlers never suspend and only call trySend. If an update cannot be buffered, because
        // 64 are already waiting or the channel is closed, the handler closes the channel instead
        // of dropping the update quietly.
        val events = Channel<AccountLiveUpdate>(64)
        // Conflated, so a burst of maintenance notifications collapses into a single pending
        // request.
        val reportDates = Channel<Unit>(Channel.CONFLATED)
        // This registers every listener. It is invoked before authentication starts, so the
        // handlers are in place before the server's reply; the gates keep them silent until the
        // reply is accepted.
        val bindEvents = {
            socket.on("disconnect") {
                // Clearing both gates makes any event that arrives after the drop fail its checks
                // and be ignored.
                authenticated.set(false)
                presenceAuthenticated.set(false)
                notes?.unbind(socket)
                positionLocks.unbind(socket)
                rolePermissions?.unbind(socket)
                emergencyInbox?.unbind(socket)
                maintenanceAdministration?.unbind(socket)
                // Once events is closed, every later trySend fails and the session's update
                // channel is finished.
                events.close()
            }
            if (!chatReadOnly && profile.role != "root") socket.on("maintenance:changed") { args ->
                val data = args.firstOrNull() as? JSONObject
                // Only registered when the account is not chat read-only and the role is not root.
                // The organization check is lenient here: an event without any org code passes.
                if (data != null &&
                    authenticated.get() &&
                    data.matchesOrganization(profile.organization, false)
                ) {
                    // The result is ignored. A full conflated channel still accepts the value, and
                    // a closed one just drops it.
                    reportDates.trySend(Unit)
                }
            }
            taskChangeEvents.forEach { eventName ->
                socket.on(eventName) { args ->
                    val data = args.firstOrNull() as? JSONObject
                    // Lenient organization match: no code passes, a different code rejects the
                    // event. The channel is closed only when the event passed every check and
                    // could not be sent.
                    if (
                        data != null &&
                        presenceAuthenticated.get() &&
                        data.matchesOrganization(profile.organization, false) &&
                        events.trySend(AccountLiveUpdate.TasksChanged).isFailure
                    ) {
                        // Closing here happens only when the buffered updates could not be
                        // delivered.
                        events.close()
                    }
                }
            }
            notes?.let {
                // Note events are registered only when notes is given. They use
                // matchesNotesOrganization instead of the generic organization check.
                listOf(
                    "notes:new",
                    "notes:deleted",
                    "notes:read_receipt",
                    "notes:task_updated",
                    "notes:completion_updated",
                    "notes:comment:new",
                    "notes:pin_updated",
                    "notes:recipients_updated"
                ).forEach { eventName ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        if (
                            data != null &&
                            presenceAuthenticated.get() &&
                            data.matchesNotesOrganization(profile.organization)
                        ) {
                            // An event is chat-wide only if the notes session has a chat session,
                            // the payload has no user_id, and it has a note_id. It also needs to
                            // be a recipients update, or a task or completion update with
                            // changed_by. For example, {"note_id":5,"changed_by":9} on
                            // notes:task_updated is chat-wide, while the same payload on notes:new
                            // is not.
                            val chatWide = it.session.chatSession != null &&
                                !data.has("user_id") &&
                                data.lockId("note_id") != null &&
                                when (eventName) {
                                    "notes:recipients_updated" -> true
                                    "notes:task_updated", "notes:completion_updated" ->
                                        data.lockId("changed_by") != null
                                    else -> false
                                }
                            // Events that are not chat-wide count only when user_id equals this
                            // profile's id.
                            if (
                                (data.lockId("user_id") == profile.id || chatWide) &&
                                events.trySend(AccountLiveUpdate.NotesChanged).isFailure
                            ) {
                                events.close()
                            }
                        }
                    }
                }
            }
            if (profile.canSearch) {
                // The events are gated on authenticated alone, so they flow even when the chat
                // scope was not confirmed.
                noSalesChangeEvents.forEach { eventName ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        if (
                            authenticated.get() &&
                            data != null &&
                            data.matchesOrganization(profile.organization, false)
                        ) {
                            // changed_store is preferred over storeCode. A string is trimmed, so "
                            // 12 " gives "12" and a blank string gives null. Int and Long values
                            // become text, and any other type gives null. An explicit JSON null in
                            // changed_store does not fall back to storeCode, because opt returns
                            // JSONObject.NULL rather than null. A null store code is still sent.
                            val storeCode = (data.opt("changed_store") ?: data.opt("storeCode"))
                                .let {
                                    when (it) {
                                        is String -> it.trim().takeIf(String::isNotEmpty)
                                        is Int -> it.toString()
                                        is Long -> it.toString()
                                        else -> null
                                    }
                                }
                            // The update is sent even with a null store code.
                            if (
                                events.trySend(
                                    AccountLiveUpdate.NoSalesChanged(storeCode)
                                ).isFailure
                            ) {
                                events.close()
                            }
                        }
                    }
                }
                // This requires the org_code key itself to equal the organization, and the strict
                // check also rejects any differing orgCode. A payload carrying only orgCode is
                // therefore ignored.
                socket.on("illiquids:changed") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        authenticated.get() &&
                        data.opt("org_code") == profile.organization &&
                        data.matchesOrganization(profile.organization, true) &&
                        events.trySend(AccountLiveUpdate.IlliquidsChanged).isFailure
                    ) {
                        events.close()
                    }
                }
            }
            if (!chatReadOnly && profile.canSearch) {
                // Registered only for searching accounts that are not chat read-only, and gated on
                // the confirmed chat scope.
                socket.on("cluster:updated") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        presenceAuthenticated.get() &&
                        data.matchesOrganization(profile.organization, false)
                    ) {
                        // A payload without a usable productId is dropped without closing
                        // anything.
                        val productId = data.lockId("productId")
                        if (
                            productId != null &&
                            events.trySend(
                                AccountLiveUpdate.ClusterChanged(productId)
                            ).isFailure
                        ) {
                            events.close()
                        }
                    }
                }
                // Same gates as cluster:updated. A missing storeCode drops the event.
                socket.on("cluster:address_changed") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        presenceAuthenticated.get() &&
                        data.matchesOrganization(profile.organization, false)
                    ) {
                        // The store code is read through lockId, not the trimming logic used for
                        // no-sales changes.
                        val storeCode = data.lockId("storeCode")
                        if (
                            storeCode != null &&
                            events.trySend(
                                AccountLiveUpdate.ClusterAddressChanged(storeCode)
                            ).isFailure
                        ) {
                            events.close()
                        }
                    }
                }
            }
            if (!chatReadOnly && profile.organization.isNotBlank()) {
                // Needs a non-blank organization, an org_code equal to it, and an orgCode that
                // agrees if present.
                socket.on("culinary:changed") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        authenticated.get() &&
                        data.opt("org_code") == profile.organization &&
                        data.matchesOrganization(profile.organization, true)
                    ) {
                        // isNull is true for both a missing key and a JSON null, and either case
                        // gives null. A string is kept as it is. Any other type, such as the
                        // number 5, makes the handler return without emitting anything.
                        val changedDate = when {
                            data.isNull("report_date") -> null
                            else -> (data.opt("report_date") as? String)
                                ?: return@on
                        }
                        // Same rule as report_date: absent or null gives null, a string is kept,
                        // anything else drops the event.
                        val changedStore = when {
                            data.isNull("changed_store") -> null
                            else -> (data.opt("changed_store") as? String)
                                ?: return@on
                        }
                        // Both values may be null here, and the collector receives them that way.
                        if (
                            events.trySend(
                                AccountLiveUpdate.CulinaryChanged(changedDate, changedStore)
                            ).isFailure
                        ) {
                            events.close()
                        }
                    }
                }
            }
            if (profile.canSearch) {
                // Lock events use the strict organization check, so a payload without any org code
                // is rejected.
                listOf("nosales:locked", "nosales:unlocked").forEach { eventName ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        if (
                            authenticated.get() &&
                            data != null &&
                            data.matchesOrganization(profile.organization, true)
                        ) {
                            // A payload without a store code is ignored rather than treated as an
                            // error.
                            val storeCode = data.lockId("storeCode")
                            if (storeCode != null &&
                                events.trySend(
                                    AccountLiveUpdate.NoSalesLocksChanged(storeCode)
                                ).isFailure
                            ) {
                                events.close()
                            }
                        }
                    }
                }
            }
            if (chat != null || managedUsers != null) {
                // Each event name is paired with the online flag it reports: joined is true, left
                // is false.
                listOf("user:joined" to true, "user:left" to false).forEach {
                        (eventName, online) ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        if (
                            data != null &&
                            authenticated.get() &&
                            data.matchesOrganization(profile.organization, false)
                        ) {
                            // presenceScoped is true only when the payload carries a matching org
                            // code. Unscoped events are passed on only when managedUsers is given,
                            // and the flag tells the consumer which kind it received.
                            val presenceScoped =
                                data.matchesOrganization(profile.organization, true)
                            if (presenceScoped || managedUsers != null) {
                                // A missing userId drops the event.
                                val userId = data.lockId("userId")
                                if (userId != null &&
                                    events.trySend(
                                        AccountLiveUpdate.ChatPresenceChanged(
                                            userId, online, presenceScoped
                                        )
                                    ).isFailure
                                ) {
                                    events.close()
                                }
                            }
                        }
                    }
                }
            }
            chat?.let {
                // Invitation and Ended events are accepted even before authentication.
                // ChatCallEvent.read gets the organization and returns null for payloads it
                // rejects, which are then dropped.
                ChatCallEventKind.entries.forEach { kind ->
                    socket.on(kind.wire) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        if (
                            data != null &&
                            (authenticated.get() ||
                                kind == ChatCallEventKind.Invitation ||
                                kind == ChatCallEventKind.Ended)
                        ) {
                            // Parsing and any organization filtering for calls happen inside
                            // ChatCallEvent.read.
                            val event = ChatCallEvent.read(kind, data, profile.organization)
                            if (
                                event != null &&
                                events.trySend(AccountLiveUpdate.ChatCallChanged(event)).isFailure
                            ) {
                                events.close()
                            }
                        }
                    }
                }
                // All three message events map to the same ChatChanged update, keyed by
                // conversation.
                listOf("chat:message", "chat:message_edited", "chat:message_deleted").forEach {
                        eventName -> socket.on(eventName) { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        authenticated.get() &&
                        data != null &&
                        data.matchesOrganization(profile.organization, false)
                    ) {
                        // Without a conversation id the event is ignored.
                        val conversationId = data.lockId("conversation_id")
                        if (
                            conversationId != null &&
                            events.trySend(AccountLiveUpdate.ChatChanged(conversationId)).isFailure
                        ) {
                            events.close()
                        }
                    }
                }
                }
                // Typing uses the strict organization check. Typing reported for this profile's
                // own id is ignored.
                socket.on("chat:typing") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        authenticated.get() &&
                        data.matchesOrganization(profile.organization, true)
                    ) {
                        // Both ids must be present, and userId must not be this profile's id.
                        val conversationId = data.lockId("conversation_id")
                        val userId = data.lockId("user_id")
                        if (
                            conversationId != null &&
                            userId != null &&
                            userId != profile.id
                        ) {
                            // The display name is trimmed and cut to 120 characters. A missing or
                            // blank name falls back to the user id.
                            val userName = (data.opt("user_name") as? String)
                                ?.trim()
                                ?.takeUnless(String::isBlank)
                                ?.take(120)
                                ?: userId
                            // Only a real JSON boolean is accepted, so a string "true" drops the
                            // event.
                            val isTyping = data.opt("isTyping") as? Boolean
                            if (
                                isTyping != null &&
                                events.trySend(
                                    AccountLiveUpdate.ChatTypingChanged(
                                        conversationId, userId, userName, isTyping
                                    )
                                ).isFailure
                            ) {
                                events.close()
                            }
                        }
                    }
                }
                // Only the presence of userId is checked. The update carries no id, so the
                // consumer has to refresh avatars as a whole.
                socket.on("user:avatar_updated") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        authenticated.get() &&
                        data.matchesOrganization(profile.organization, true) &&
                        data.lockId("userId") != null &&
                        events.trySend(AccountLiveUpdate.ChatAvatarChanged).isFailure
                    ) {
                        events.close()
                    }
                }
                // All three events produce the same ChatDirectoryChanged, but only if
                // conversation_id is present.
                listOf(
                    "chat:conversation_updated",
                    "chat:conversation_removed",
                    "chat:participants_updated"
                ).forEach { eventName ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        // This uses the lenient organization check: a payload without any org code
                        // passes.
                        if (
                            data != null &&
                            authenticated.get() &&
                            data.matchesOrganization(profile.organization, false) &&
                            data.lockId("conversation_id") != null &&
                            events.trySend(AccountLiveUpdate.ChatDirectoryChanged).isFailure
                        ) {
                            events.close()
                        }
                    }
                }
                // Community events read community_id before any other check. They produce
                // ChatCommunityChanged keyed by that id.
                listOf("chat:community_updated", "chat:channel_deleted").forEach { eventName ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        // A payload that is not a JSON object is ignored outright.
                        if (data != null) {
                            val communityId = data.lockId("community_id")
                            if (
                                communityId != null &&
                                authenticated.get() &&
                                data.matchesOrganization(profile.organization, false) &&
                                events.trySend(
                                    AccountLiveUpdate.ChatCommunityChanged(communityId)
                                ).isFailure
                            ) {
                                events.close()
                            }
                        }
                    }
                }
            }
            socket.on("analytics:ready") { args ->
                val data = args.firstOrNull() as? JSONObject
                // Registered for every account, gated only on authentication and the lenient
                // organization check.
                if (
                    authenticated.get() &&
                    data != null &&
                    data.matchesOrganization(profile.organization, false) &&
                    events.trySend(AccountLiveUpdate.AnalyticsReady).isFailure
                ) {
                    events.close()
                }
            }
            socket.on("org:branding_updated") { args ->
                val data = args.firstOrNull() as? JSONObject
                // Branding changes count only if the branding object exists and has at least one
                // key.
                if (
                    authenticated.get() &&
                    data != null &&
                    data.matchesOrganization(profile.organization, true) &&
                    data.optJSONObject("branding")?.length()?.let { it > 0 } == true &&
                    events.trySend(AccountLiveUpdate.BrandingChanged).isFailure
                ) {
                    events.close()
                }
            }
            if (!chatReadOnly) {
                // Profile changes count only for this profile's own userId.
                socket.on("user:profile_updated") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        authenticated.get() &&
                        data.lockId("userId") == profile.id &&
                        data.matchesOrganization(profile.organization, false) &&
                        events.trySend(AccountLiveUpdate.ProfileChanged).isFailure
                    ) {
                        events.close()
                    }
                }
                // Registered only when the account is not chat read-only, like the profile
                // handler.
                socket.on("role_permissions:updated") { args ->
                    val data = args.firstOrNull() as? JSONObject
                    if (
                        data != null &&
                        authenticated.get() &&
                        data.matchesOrganization(profile.organization, false) &&
                        events.trySend(AccountLiveUpdate.RolePermissionsChanged).isFailure
                    ) {
                        events.close()
                    }
                }
            }
            emergencyInbox?.let {
                // Only emergency:new asks the consumer to ring. Deactivation and updates refresh
                // silently.
                listOf(
                    "emergency:new" to true,
                    "emergency:deactivated" to false,
                    "emergency:updated" to false
                ).forEach { (eventName, shouldRing) ->
                    socket.on(eventName) { args ->
                        val data = args.firstOrNull() as? JSONObject
                        // Each emergency event is gated on authentication and the lenient
                        // organization check.
                        if (
                            data != null &&
                            authenticated.get() &&
                            data.matchesOrganization(profile.organization, false) &&
                            events.trySend(
                                AccountLiveUpdate.EmergencyChanged(shouldRing)
                            ).isFailure
                        ) {
                            events.close()
                        }
                    }
                }
            }
            socket.on("app:update_required") { args ->
                val data = args.firstOrNull() as? JSONObject
                // This needs no authentication at all. It relies on isAccountAppUpdateNotice and
                // the lenient organization check.
                if (
                    data != null &&
                    data.matchesOrganization(profile.organization, false) &&
                    data.isAccountAppUpdateNotice() &&
                    events.trySend(AccountLiveUpdate.AppUpdateRequired).isFailure
                ) {
                    events.close()
                }
            }
        }
        // Records an exception from the session so the finally block skips emitting Disconnected
        // while the flow is failing or being cancelled.
        var failure: Throwable? = null
        try {
            bindEvents()
            // A reply that does not arrive within 12 seconds becomes null and fails the acceptance
            // check below.
            val response = withTimeoutOrNull(12_000L) {
                authenticateAccountSocket(socket, profile, chatSession)
            }
            // Confirmed chat scope needs the reply to carry an org code that matches; a reply
            // without one is never chat-authorized.
            val chatAuthorized = response?.matchesOrganization(profile.organization, true) == true
            val socketId = socket.id()
            // Compares this socket's id with the socketId the server echoed back. A socket with no
            // id never counts as the same socket.
            val sameSocket = socketId != null && socketId == response?.opt("socketId")
            // The session counts only if the organization matches and either the chat scope
            // or this very socket was confirmed by the server.
            if (
                response != null &&
                response.opt("success") == true &&
                socket.connected() &&
                response.matchesOrganization(profile.organization, false) &&
                (chatAuthorized || sameSocket)
            ) {
                // The gates are opened before binding collaborators and emitting Connected, so
                // handlers already accept events while the consumer learns of the connection.
                authenticated.set(true)
                presenceAuthenticated.set(chatAuthorized)
                // Position locks are bound only when the account is not chat read-only, yet they
                // are unbound unconditionally in the finally block.
                if (!chatReadOnly) positionLocks.bind(socket)
                rolePermissions?.bind(socket)
                emergencyInbox?.bind(socket)
                maintenanceAdministration?.bind(socket)
                // Notes are bound only with a confirmed chat scope, matching the presence gate on
                // note events.
                if (chatAuthorized) notes?.bind(socket)
                // hadSession is still false on the first successful pass, so the first Connected
                // reports no prior session.
                emit(AccountLiveUpdate.Connected(hadSession, chatAuthorized))
                // Only a successful authentication resets the backoff. Failed attempts keep
                // doubling it.
                backoff = 2_000L
                // coroutineScope waits for any child coroutines started by runAccountSession
                // before the code below runs.
                coroutineScope {
                    runAccountSession(
                        pushRegistration = pushRegistration,
                        chat = chat,
                        managedUsers = managedUsers,
                        chatReadOnly = chatReadOnly,
                        profile = profile,
                        signals = events,
                        collector = this@flow,
                        organizationConfirmed = chatAuthorized,
                        socket = socket,
                        maintenanceRequests = reportDates,
                        accepted = authenticated,
                        reportDateRequests = reportDateRequests
                    )
                }
                // This is reached only when the session returns normally, so a failed
                // authentication leaves hadSession unchanged.
                hadSession = true
            }
        } catch (error: Throwable) {
            // The exception is rethrown after the finally block runs, which ends the flow.
            failure = error
            throw error
        } finally {
            // Every collaborator is unbound here, including after a failed or timed-out
            // authentication and whether or not it was bound.
            positionLocks.unbind(socket)
            rolePermissions?.unbind(socket)
            emergencyInbox?.unbind(socket)
            maintenanceAdministration?.unbind(socket)
            notes?.unbind(socket)
            // Cancelling discards any buffered updates. Later trySend calls from lingering
            // handlers then fail.
            events.cancel()
            reportDates.cancel()
            // Listeners are removed before the disconnect, so none of the handlers above runs
            // against the cancelled channels.
            socket.off()
            socket.disconnect()
            // Read-only chat accounts never receive Disconnected. Neither does a pass that ended
            // with an exception.
            if (failure == null && !chatReadOnly) {
                emit(AccountLiveUpdate.Disconnected)
            }
        }
        // The delay follows every pass, including one after a completed session, which waits 2000
        // ms when the backoff was reset.
        delay(backoff)
        // The next wait doubles, capped at 30000 ms.
        backoff = (backoff * 2).coerceAtMost(30_000L)
    }
}

/**
 * Returns an empty map unless success is exactly true and the reply carries a matching org code. A
 * missing or non-object dates field also gives an empty map.
 */
internal fun JSONObject.noSalesDates(organization: String): Map<String, String> {
    if (opt("success") != true || !matchesOrganization(organization, true)) return emptyMap()
    val source = optJSONObject("dates") ?: return emptyMap()
    return buildMap {
        source.keys().forEach { key ->
            val value = source.opt(key) as? String ?: return@forEach
            // Keeps entries whose key is not blank and whose value is a string of exactly 10
            // characters. Non-string values are skipped.
            if (key.isNotBlank() && value.length == 10) put(key, value)
        }
    }
}

/**
 * With required = false, a payload without any organization code passes. With required = true, at
 * least one code must be present.
 */
fun JSONObject.matchesOrganization(
    organization: String,
    required: Boolean = false
): Boolean {
    // Both keys are read. An explicit JSON null is not removed by listOfNotNull, because opt
    // returns JSONObject.NULL, and that value then fails the comparison.
    val eventOrganizations = listOfNotNull(opt("org_code"), opt("orgCode"))
    return if (required && eventOrganizations.isEmpty()) {
        false
    } else {
        // Every code found must equal the organization. With organization "A",
        // {"org_code":"A","orgCode":"B"} fails, and {} passes only when required is false.
        eventOrganizations.all { it == organization }
    }
}
