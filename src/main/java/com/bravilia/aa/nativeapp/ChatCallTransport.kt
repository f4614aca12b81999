/*
 * Turns call signalling over an account chat into typed results. Every room request goes through
 * request, which prefixes the name with "call_" and adds roomId to the payload. Most replies count
 * only when success is true and roomId echoes the room. Snapshots from join and resume are parsed
 * by readRoom, which rejects the whole reply if any participant or pending entry is malformed.
 * start, resume and invite map replies to their own result types, join returns a room or null, and
 * the remaining actions report success as a Boolean.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ChatCallTransport(private val chat: AccountChat) {
    /**
     * The current profile id must appear among participants, and it is excluded from invite
     * candidates and from targets.
     */
    val actor: String get() = chat.session.profile.id
    suspend fun start(conversation: ChatConversation, id: UUID): String? {
        // The room name is derived from the call id, so the reply must echo exactly "conf_" plus
        // that UUID's text.
        val room = "conf_$id"
        val payload = JSONObject().put("conversation_id", conversation.id).put("call_id", id.toString()).put("topic", conversation.title.take(100))
        // A missing reply gets one retry.
        val reply = chat.requestCall("start_conference", payload) ?: chat.requestCall("start_conference", payload)
        // The reply must report success, echo the derived room and name the same conversation; any
        // mismatch yields null.
        return if (reply?.opt("success") == true && reply.opt("roomId") == room && reply.lockId("conversation_id") == conversation.id) room else null
    }
    suspend fun join(room: String, history: ChatMessage? = null): ChatCallRoom? {
        val reply = if (history != null) {
            // The message id must produce this room name, and its call link must point at the same
            // room, before join_history is sent.
            if (room != "conf_${history.id}") return null
            history.callHistoryLink()?.takeIf { it.room == room } ?: return null
            action("join_history", room, JSONObject().put("conversation_id", history.conversationId).put("message_id", history.id))
        } else action("join", room)
        return reply?.let(::readRoom)
    }
    suspend fun resume(room: String): ChatCallResume {
        if (!isChatCallRoom(room)) return ChatCallResume.Rejected
        // A missing reply is Unconfirmed, while a reply that does not confirm the room or cannot
        // be parsed is Rejected.
        val reply = request("resume", room, JSONObject()) ?: return ChatCallResume.Unconfirmed
        if (!reply.confirmsRoom(room)) return ChatCallResume.Rejected
        return readRoom(reply)?.let { ChatCallResume.Confirmed(it) } ?: ChatCallResume.Rejected
    }
    private fun readRoom(reply: JSONObject): ChatCallRoom? {
        val hostId = reply.lockId("hostId") ?: return null
        val raw = reply.optJSONArray("participants") ?: return null
        if (raw.length() !in 1..100) return null
        // The return inside the inline buildList exits readRoom itself, so one unreadable entry
        // discards the whole room.
        val participants = buildList { for (i in 0 until raw.length()) add(raw.optJSONObject(i)?.let { readCallMember(it) } ?: return null) }
        // The current actor must be present and every participant id must be unique.
        if (participants.isEmpty() || participants.none { it.id == actor } || participants.map { it.id }.distinct().size != participants.size) return null
        val joined = participants.map { it.id }.toHashSet()
        val rawPending = reply.optJSONArray("pendingInvites")
        // pending stays null when pendingInvites is absent, which differs from an empty list.
        val pending = rawPending?.let {
            if (it.length() > 100) return null
            val expiries = reply.optJSONObject("pendingExpiries")
            buildList {
                for (i in 0 until it.length()) {
                    val member = it.optJSONObject(i)?.let { member -> readCallMember(member) } ?: return null
                    // A per-member expiry of at least zero wins; otherwise the shared
                    // pendingMilliseconds applies. Entries outside 1..45000 or already joined are
                    // dropped, not rejected: an expiry of 0 is taken and then skipped.
                    val expires = expiries?.optLong(member.id, -1L)?.takeIf { value -> value >= 0L } ?: reply.optLong("pendingMilliseconds", 0L)
                    if (member.id !in joined && expires in 1L..45000L) add(ChatCallPending(member, expires))
                }
            }.distinctBy { it.member.id }
        }
        return ChatCallRoom(hostId, participants, readChatCallIceServers(reply), pending)
    }
    suspend fun decline(room: String): Boolean = action("decline", room) != null
    suspend fun leave(room: String): Boolean = action("leave", room) != null
    suspend fun inviteCandidates(room: String): List<ChatCallInviteCandidate>? {
        val reply = action("invite_candidates", room) ?: return null
        val users = reply.optJSONArray("users") ?: return null
        // More than 10,000 users rejects the reply.
        if (users.length() > 10_000) return null
        val candidates = buildList {
            for (i in 0 until users.length()) {
                val item = users.optJSONObject(i) ?: return null
                val member = readCallMember(item, "id", "name") ?: return null
                add(ChatCallInviteCandidate(
                    member,
                    boundedText(item, "storeName", 200),
                    item.opt("isOnline") == true,
                    item.opt("supportsCalls") == true
                ))
            }
        }
        // Duplicate ids reject the list, and the check runs before the actor is filtered out.
        if (candidates.map { it.member.id }.distinct().size != candidates.size) return null
        // sortedByDescending is stable, so online users come first and keep server order within
        // each group.
        return candidates.filter { it.member.id != actor }.sortedByDescending { it.online }
    }
    suspend fun invite(room: String, target: String): ChatCallInviteResult {
        if (!isChatCallRoom(room) || !target.isValidTarget()) return ChatCallInviteResult.Rejected
        val reply = request("invite", room, JSONObject().put("targetUserId", target))
            ?: return ChatCallInviteResult.Rejected
        // Even failure replies must echo the room before their reason is mapped.
        if (reply.opt("roomId") != room) return ChatCallInviteResult.Rejected
        val milliseconds = reply.optLong("pendingMilliseconds", 0L)
        // For example, success with 30000 gives Pending(30000), while 0 or 60000 falls through to
        // the reason mapping.
        if (reply.confirmsRoom(room) && milliseconds in 1L..45000L) {
            return ChatCallInviteResult.Pending(milliseconds)
        }
        return when (reply.opt("reason")) {
            "busy" -> ChatCallInviteResult.Busy
            "pending" -> ChatCallInviteResult.AlreadyPending
            "outdated" -> ChatCallInviteResult.Outdated
            else -> ChatCallInviteResult.Rejected
        }
    }
    suspend fun kick(room: String, target: String): Boolean {
        if (!target.isValidTarget()) return false
        return action("kick", room, JSONObject().put("targetUserId", target)) != null
    }
    private fun String.isValidTarget(): Boolean =
        this != actor && isNotBlank() && encodeToByteArray().size <= 36
    suspend fun send(room: String, target: String, description: ChatCallDescription): Boolean =
        action(description.type, room, JSONObject().put("targetUserId", target).put("sdp", description.toJson())) != null
    suspend fun send(room: String, target: String, candidate: ChatCallCandidate): Boolean =
        action("ice_candidate", room, JSONObject().put("targetUserId", target).put("candidate", candidate.toJson())) != null
    suspend fun media(room: String, muted: Boolean, video: Boolean, screen: Boolean): Boolean =
        action("media_state", room, JSONObject().put("isMuted", muted).put("isVideoEnabled", video).put("isSharingScreen", screen)) != null
    suspend fun text(room: String, text: String): Boolean =
        action("chat", room, JSONObject().put("text", text)) != null
    private suspend fun action(kind: String, room: String, payload: JSONObject = JSONObject()): JSONObject? {
        if (!isChatCallRoom(room)) return null
        // Strings that are not call rooms never reach the chat.
        return request(kind, room, payload)?.takeIf { it.confirmsRoom(room) }
    }
    private suspend fun request(name: String, room: String, payload: JSONObject): JSONObject? =
        chat.requestCall("call_$name", payload.put("roomId", room))
    private fun JSONObject.confirmsRoom(room: String): Boolean =
        opt("success") == true && opt("roomId") == room
}
