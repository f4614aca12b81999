/*
 * Runs chat commands for one account over a Socket.IO connection, checking every reply against
 * what was asked before trusting it. Most commands go through request, which puts a Request
 * holding a deferred result into a four-slot channel. The serve loop takes each Request, sends it
 * on its socket and completes the deferred, while request waits up to 12 seconds and discards
 * replies that carry another organization code. Community, group and message operations check
 * their input locally, send the command, then compare the echoed ids and returned objects with the
 * request, re-reading from the server when the reply lacks the object. Presence, avatars and the
 * current peer socket are published as state flows, and a sequence counter stops a contact refresh
 * from overwriting presence events that arrived while it was loading.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Ack
import io.socket.client.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Orders by sentAt compared as strings, with a missing time treated as empty so it sorts first,
 * then by lowercased id; for equal times, ids "B1" and "a2" compare as "b1" against "a2", so a2
 * precedes; equal keys give false.
 */
private fun ChatMessage.precedes(other: ChatMessage): Boolean =
	compareValuesBy(this, other, { it.sentAt.orEmpty() }, { it.id.lowercase() }) < 0

/**
 * The name must be non-blank and at most 255 code points, so an emoji stored as two chars counts
 * once; the description may be empty but must fit in 65,535 UTF-8 bytes.
 */
private fun validCommunityText(name: String, description: String): Boolean =
	name.isNotBlank() &&
		name.codePointCount(0, name.length) <= 255 &&
		description.encodeToByteArray().size <= 65_535

/**
 * Allows 1 to 100 ids, each non-blank and at most 36 UTF-8 bytes; since the input is a Set,
 * duplicates are already merged.
 */
private fun validCommunityMembers(members: Set<String>): Boolean =
	members.size in 1..100 &&
		members.all { it.isNotBlank() && it.encodeToByteArray().size <= 36 }

/**
 * Only a non-blank string value counts; numbers, nested objects or a missing key give null, and
 * the text is returned untrimmed.
 */
internal fun JSONObject.chatText(key: String): String? = (opt(key) as? String).orEmpty().takeIf(String::isNotBlank)

/**
 * Accepts a non-blank string or an Int or Long number rendered in decimal, so a reply id of 7
 * matches a requested "7"; doubles, booleans and JSON null give null.
 */
internal fun JSONObject.chatId(key: String): String? = when (val value = opt(key)) {
	is String -> value.takeIf(String::isNotBlank)
	is Int, is Long -> value.toString()
	else -> null
}

/**
 * A missing or non-array value gives null and an array over 10,000 entries is rejected whole;
 * non-object entries are silently dropped, so the list can be shorter than the raw array.
 */
internal fun JSONObject.objects(key: String): List<JSONObject>? {
	val array = optJSONArray(key) ?: return null
	if (array.length() > 10_000) return null
	return List(array.length()) { index -> array.optJSONObject(index) }.filterNotNull()
}

/**
 * 通过聊天 Socket 发送会话命令并校验回执，同时维护 Presence 与头像快照。
 */
class AccountChat(val session: Session) {
    /**
     * Set only by a serve call that is not read-only and cleared when that serve ends; its
     * identity is compared before and after suspensions to detect a replaced connection.
     */
    private val mutablePeer = MutableStateFlow<Socket?>(null)
    val peer: StateFlow<Socket?> = mutablePeer.asStateFlow()
    private val mutablePresence = MutableStateFlow<Map<String, ChatPresence>>(emptyMap())
    val presence: StateFlow<Map<String, ChatPresence>> = mutablePresence.asStateFlow()
    private val mutableAvatars = MutableStateFlow<Map<String, String?>>(emptyMap())
    val avatars: StateFlow<Map<String, String?>> = mutableAvatars.asStateFlow()
    /**
     * Advanced by every presence event and by dropPresence and never reset, so it orders events
     * against the start of a refresh.
     */
    private var sequence = 0L
    /**
     * Holds, per user, the sequence value of that user's latest event, kept until a refresh that
     * started after it.
     */
    private val presenceRevisions = mutableMapOf<String, Long>()
    /**
     * Four slots, and request uses trySend, so a fifth pending request fails at once with null
     * instead of waiting; elements that can't be delivered after cancellation are completed with
     * null so their callers stop waiting early.
     */
    private val requests = Channel<Request>(
        4,
        onUndeliveredElement = { it.result.complete(null) }
    )

    /** 读取会话列表，只保留属于当前 Organization 的会话并按 ID 去重。 */
    suspend fun conversations(): List<ChatConversation>? =
        call("chat:verified:conversations", JSONObject())?.objects("conversations")?.mapNotNull {
            // Raw conversations are checked against the organization before parsing; distinctBy
            // keeps the first entry for each id.
            it.takeIf { raw -> raw.matchesOrganization(session.profile.organization) }
                ?.let { raw -> ChatConversation.read(raw, session.profile.id) }
        }
            ?.distinctBy { it.id }

    /** 读取联系人目录；失败时返回 null。 */
    suspend fun contacts(): List<ChatContact>? =
        call("chat:verified:users", JSONObject())?.objects("users")?.mapNotNull {
            // Entries that ChatContact.read rejects for this profile are dropped, then duplicates
            // by id.
            ChatContact.read(it, session.profile)
        }?.distinctBy { it.id }

    /** 用联系人快照刷新头像与 Presence，保留刷新期间由事件更新过的条目。 */
    suspend fun refreshPresence() {
        // Without a peer, presence and avatars stay as they are.
        val active = peer.value ?: return
        // Any event handled after this point gets a revision above startedAt.
        val startedAt = sequence
        val contacts = contacts() ?: return
        // The snapshot belongs to a connection that was replaced or cleared while it loaded, so it
        // is discarded.
        if (peer.value !== active) {
            return
        }
        // Avatars are replaced wholesale, so a contact missing from the snapshot loses its avatar.
        mutableAvatars.value = contacts.associate { it.id to it.avatar }
        val discovered = contacts.associate { it.id to ChatPresence(it.online, messengerTimestamp(it.lastSeen)) }
        // The right side of the map sum wins, so event entries newer than the refresh override the
        // snapshot: with startedAt 5, an offline event for u at sequence 6 keeps u offline even if
        // the snapshot says online; entries with revision 5 or none come only from the snapshot.
        mutablePresence.value = discovered + mutablePresence.value.filterKeys {
            (presenceRevisions[it] ?: 0L) > startedAt
        }
        // Revisions covered by this refresh are no longer needed; newer ones stay for the next
        // refresh.
        presenceRevisions.entries.removeAll { it.value <= startedAt }
    }

    /** 记录单个用户的在线状态变化；离线时以当前时间作为最后在线时间。 */
    fun updatePresence(user: String, online: Boolean) {
        // Events are ignored while there is no peer and for the signed-in user.
        if (peer.value == null || user == session.profile.id) {
            return
        }
        sequence += 1
        presenceRevisions[user] = sequence
        // Coming online keeps the previous lastSeen; going offline stamps the current time in
        // milliseconds.
        mutablePresence.value = mutablePresence.value + (user to ChatPresence(
            online = online,
            lastSeen = if (online) mutablePresence.value[user]?.lastSeen else System.currentTimeMillis()
        ))
    }

    /** 清空全部 Presence 及其修订记录。 */
    fun dropPresence() {
        sequence += 1
        // With revisions gone, a later refresh keeps no earlier event entries.
        presenceRevisions.clear()
        mutablePresence.value = emptyMap()
    }

    /** 在已连接的 Socket 上发送输入状态，不等待结果。 */
    fun sendTyping(conversation: String, isTyping: Boolean) {
        // Emitted directly, outside the request queue, and only on a connected peer; the empty Ack
        // ignores any reply.
        val socket = peer.value?.takeIf { it.connected() } ?: return
        val chatSession = session.chatSession ?: return
        socket.emit("chat:verified:typing", arrayOf(JSONObject()
            .put("session", chatSession)
            .put("payload", JSONObject()
                .put("conversation_id", conversation)
                .put("isTyping", isTyping))), Ack {})
    }

    /**
     * Each entry is parsed against the organization, rejected ones are dropped and duplicates by
     * id removed.
     */
    suspend fun communities(): List<ChatCommunity>? =
        call("chat:verified:communities", JSONObject())?.objects("communities")?.mapNotNull {
            ChatCommunity.read(it, session.profile.organization)
        }?.distinctBy { it.id }

    /** 创建 Community，并通过读回确认名称、描述、默认 Channel 与成员都已生效。 */
    suspend fun createCommunity(
        id: String,
        defaultChannel: String?,
        name: String,
        description: String,
        selected: Set<String>
    ): ChatCommunity? {
        // Invalid input returns null before anything is sent.
        if (!validCommunityText(name, description) || !validCommunityMembers(selected)) {
            return null
        }
        val intent = JSONObject()
            .put("name", name)
            .put("description", description)
            .put("user_ids", JSONArray(selected.toList()))
        // communityRequest adds community_id and, when given, the default channel as channel_id;
        // if it fails or its receipt has no community, the list is read back, since the creation
        // may have happened even though the reply was lost.
        val reported = communityRequest("create_community", id, defaultChannel, intent)
            ?.community ?: communities()?.firstOrNull { it.id == id }
        // Accepted only when the caller is administrator, the name matches exactly, the
        // description matches with null read as empty, and a requested default channel exists.
        val community = reported?.takeIf {
            it.administrator &&
                it.name == name &&
                it.description.orEmpty() == description &&
                (defaultChannel == null || it.channels.any { channel -> channel.id == defaultChannel })
        } ?: return null
        // A failed member read makes the whole creation unconfirmed.
        val memberIds = communityMembers(community, null)?.map { it.id }?.toSet()
            ?: return null
        // Every selected id must be a member; extra members are allowed.
        return community.takeIf { memberIds.containsAll(selected) }
    }

    /** 更新 Community 的名称与描述；回执缺少 Community 时重新读取再校验。 */
    suspend fun renameCommunity(
        community: ChatCommunity,
        name: String,
        description: String
    ): ChatCommunity? {
        // Only administrators may rename, and the new text is checked before sending.
        if (!community.administrator || !validCommunityText(name, description)) {
            return null
        }
        val intent = JSONObject().put("name", name).put("description", description)
        // A failed request or a receipt without a community falls back to reading the community
        // list.
        val reported = communityRequest("update_community", community.id, null, intent)
            ?.community ?: readCommunity(community.id)
        return reported?.takeIf {
            it.name == name && it.description.orEmpty() == description
        }
    }

    suspend fun addCommunityChannel(community: ChatCommunity, channel: String, name: String): ChatCommunity? {
        // Channel names use the community name rules with an empty description.
        if (!community.administrator || !validCommunityText(name, "")) {
            return null
        }
        val intent = JSONObject().put("name", name)
        // The caller chooses the channel id; it is sent as channel_id, so the receipt must echo
        // the same id.
        val reported = communityRequest("add_channel", community.id, channel, intent)
            ?.community ?: readCommunity(community.id)
        return reported?.takeIf { result ->
            result.channels.any { it.id == channel && it.title == name }
        }
    }

    /** 重命名 Channel；结果中须有同 ID 且标题相同的 Channel。 */
    suspend fun renameCommunityChannel(
        community: ChatCommunity,
        channel: String,
        name: String
    ): ChatCommunity? {
        // The channel must already exist in the given community snapshot.
        if (community.channels.none { it.id == channel }) {
            return null
        }
        if (!validCommunityText(name, "")) {
            return null
        }
        val intent = JSONObject().put("name", name)
        val reported = communityRequest("rename_channel", community.id, channel, intent)
            ?.community ?: readCommunity(community.id)
        return reported?.takeIf { result ->
            result.channels.any { it.id == channel && it.title == name }
        }
    }

    /** 删除 Channel；至少保留一个 Channel，且读回结果中不得再有目标。 */
    suspend fun removeCommunityChannel(community: ChatCommunity, channel: String): ChatCommunity? {
        // The last remaining channel can't be deleted, and only administrators may delete.
        if (!community.administrator || community.channels.size <= 1) {
            return null
        }
        if (community.channels.none { it.id == channel }) {
            return null
        }
        val communityId = community.id
        val reported = communityRequest("delete_channel", communityId, channel)?.community
            ?: readCommunity(communityId)
        // The result must still have channels and must not contain the deleted one.
        return reported?.takeIf {
            it.channels.isNotEmpty() && it.channels.none { item -> item.id == channel }
        }
    }

    /**
     * Reads the whole community list and picks the entry with this id.
     */
    private suspend fun readCommunity(id: String): ChatCommunity? =
        communities()?.firstOrNull { it.id == id }

    /** 读取 Community 或指定 Channel 的成员；Channel 必须属于该 Community。 */
    suspend fun communityMembers(community: ChatCommunity, channel: String?): List<ChatMember>? {
        // A channel outside this community's snapshot is refused without a request.
        if (channel != null && community.channels.none { it.id == channel }) {
            return null
        }
        val action = if (channel == null) "community_members" else "channel_members"
        // Null when the request fails or the receipt carries no member list.
        return communityRequest(action, community.id, channel)?.members
    }

    /** 邀请成员；回执缺失时重新读取成员列表，所有目标都在列表中才算成功。 */
    suspend fun inviteCommunityMembers(
        community: ChatCommunity,
        channel: String?,
        members: Set<String>
    ): ChatCommunityReceipt? {
        // Community-wide invites need an administrator; channel invites need the channel to exist.
        if (!validCommunityMembers(members) || !communityMemberManagementAvailable(community, channel)) {
            return null
        }
        val action = if (channel == null) "add_community_members" else "add_channel_members"
        val intent = JSONObject().put("user_ids", JSONArray(members.toList()))
        // If the request yields no receipt, a fresh member read stands in; if that read fails too,
        // members is null and the invite is unconfirmed.
        val reported = communityRequest(action, community.id, channel, intent)
            ?: ChatCommunityReceipt(null, communityMembers(community, channel))
        // A receipt without a member list also fails this check.
        return reported.takeIf {
            it.members?.map { item -> item.id }?.toSet()?.containsAll(members) == true
        }
    }

    suspend fun removeCommunityMember(
        community: ChatCommunity,
        channel: String?,
        member: ChatMember
    ): ChatCommunityReceipt? {
        // Admins and the signed-in user can't be removed here.
        if (
            member.role == "admin" ||
            member.id == session.profile.id ||
            !communityMemberManagementAvailable(community, channel)
        ) {
            return null
        }
        val action = if (channel == null) "remove_community_member" else "remove_channel_member"
        val intent = JSONObject().put("user_id", member.id)
        val reported = communityRequest(action, community.id, channel, intent)
            ?: ChatCommunityReceipt(null, communityMembers(community, channel))
        // The member must be absent from the resulting list; a missing list gives null.
        return reported.takeIf { result ->
            result.members?.none { it.id == member.id } == true
        }
    }

    /**
     * Community-wide changes require administrator rights; channel changes only require the
     * channel to be in the snapshot.
     */
    private fun communityMemberManagementAvailable(community: ChatCommunity, channel: String?): Boolean =
        if (channel == null) community.administrator else community.channels.any { it.id == channel }

    private suspend fun communityRequest(
        action: String,
        communityId: String,
        channelId: String?,
        fields: JSONObject = JSONObject()
    ): ChatCommunityReceipt? {
        // The ids are written into the passed object, so callers' intent objects are changed.
        fields.put("community_id", communityId)
        if (channelId != null) {
            fields.put("channel_id", channelId)
        }
        val response = call("chat:verified:$action", fields) ?: return null
        // Both ids must be echoed; chatId gives null for a missing key, so a community-wide
        // request expects no usable channel_id in the reply.
        if (
            response.chatId("community_id") != communityId ||
            response.chatId("channel_id") != channelId
        ) {
            return null
        }
        val objectCommunity = response.optJSONObject("community")
        val community = objectCommunity?.let {
            ChatCommunity.read(it, session.profile.organization)
        }
        // An absent community is allowed; a present one must parse, carry the same id and keep
        // every raw channel, so one malformed channel voids the receipt.
        if (objectCommunity != null) {
            if (community == null || community.id != communityId) {
                return null
            }
            val rawChannels = objectCommunity.optJSONArray("channels")
            if (rawChannels == null || community.channels.size != rawChannels.length()) {
                return null
            }
        }
        // If the array is over 10,000 entries, objects returns null and the receipt carries no
        // member list.
        val rawMembers = response.objects("members")
        val members = rawMembers?.mapNotNull { item -> ChatMember.read(item) }
            ?.distinctBy { item -> item.id }
        if (rawMembers != null) {
            // 任何成员解析失败或重复时，整个回执都不可信
            if (members?.size != rawMembers.size) {
                return null
            }
            // objects skips non-object entries, so comparing with the raw array length catches
            // them too.
            val raw = response.optJSONArray("members")
            if (raw == null || rawMembers.size != raw.length()) {
                return null
            }
        }
        return ChatCommunityReceipt(community, members)
    }

    /** 创建私信后，验证响应中的会话与 Participant 列表。 */
    suspend fun directChat(contact: ChatContact): ChatConversation? {
        // A contact with the user's own id collapses the set to one entry and is refused.
        val participants = setOf(session.profile.id, contact.id)
        if (participants.size != 2) {
            return null
        }
        val response = call("chat:verified:create", JSONObject()
            .put("type", "direct")
            .put("participantIds", JSONArray(listOf(contact.id)))) ?: return null
        val raw = response.optJSONObject("conversation") ?: return null
        if (!raw.matchesOrganization(session.profile.organization)) {
            return null
        }
        // The raw participant array and the parsed member ids must both be exactly the user and
        // the contact.
        val rawParticipants = raw.optJSONArray("participants") ?: return null
        if (rawParticipants.length() != 2) {
            return null
        }
        return ChatConversation.read(raw, session.profile.id)
            ?.takeIf {
                it.type == "direct" &&
                    it.communityId == null &&
                    it.members.map { member -> member.id }.toSet() == participants
            }
    }

    /** 修改群名称与描述；只有返回的会话与请求一致时才返回它。 */
    suspend fun editGroup(
        group: ChatConversation,
        name: String,
        description: String
    ): ChatConversation? {
        // Only group administrators may edit, under the community text limits.
        if (!group.isAdministrator(session.profile.id) || !validCommunityText(name, description)) {
            return null
        }
        val intent = group.groupRequest()
            .put("name", name)
            .put("description", description)
        val conversation = changeGroup("update_conversation", group, intent) ?: return null
        // Null name or description in the result count as empty.
        return conversation.takeIf {
            it.groupName.orEmpty() == name && it.description.orEmpty() == description
        }
    }

    /** 邀请群成员；返回的会话须包含全部目标成员。 */
    suspend fun inviteGroupMembers(group: ChatConversation, members: Set<String>): ChatConversation? {
        // Only administrators may invite, with the same member limits as communities.
        if (!group.isAdministrator(session.profile.id) || !validCommunityMembers(members)) {
            return null
        }
        val intent = group.groupRequest().put("user_ids", JSONArray(members.toList()))
        val conversation = changeGroup("add_participants", group, intent) ?: return null
        // Every invited id must appear; other members may too.
        return conversation.takeIf { result ->
            result.members.map { it.id }.toSet().containsAll(members)
        }
    }

    /** 退出群；没有回执时通过会话列表确认该群已不在其中。 */
    suspend fun leaveGroup(group: ChatConversation): Boolean {
        // Only a group the user still belongs to can be left.
        if (!group.hasGroupInfo || group.members.none { it.id == session.profile.id }) {
            return false
        }
        // request is used instead of call so that a reply with success false still returns false
        // here.
        val response = request("chat:verified:leave", group.groupRequest())
        if (response != null) {
            // A reply counts only with success true, both ids echoed, and conversation missing or
            // JSON null.
            return response.opt("success") == true &&
                response.chatId("conversation_id") == group.id &&
                response.chatId("community_id") == group.communityId &&
                response.isNull("conversation")
        }
        // With no reply at all, the conversation list decides; if that read fails too, the result
        // is false.
        return conversations()?.none { it.id == group.id } == true
    }

    /** 群命令共用的目标字段。 */
    private fun ChatConversation.groupRequest(): JSONObject =
        JSONObject().put("conversation_id", id).put("community_id", communityId)

    /** 发送群变更命令，并校验返回的会话仍是同一个群且当前用户仍是管理员。 */
    private suspend fun changeGroup(
        action: String,
        group: ChatConversation,
        fields: JSONObject
    ): ChatConversation? {
        // Requires success and both target ids echoed before the conversation is read.
        val response = call("chat:verified:$action", fields) ?: return null
        if (
            response.chatId("conversation_id") != group.id ||
            response.chatId("community_id") != group.communityId
        ) {
            return null
        }
        val raw = response.optJSONObject("conversation") ?: return null
        if (!raw.matchesOrganization(session.profile.organization)) {
            return null
        }
        val loaded = ChatConversation.read(raw, session.profile.id) ?: return null
        // The group must keep its id, type and community, and the user must still be
        // administrator.
        return loaded.takeIf {
            it.id == group.id &&
                it.type == group.type &&
                it.communityId == group.communityId &&
                it.isAdministrator(session.profile.id)
        }
    }

    /** 按页读取消息，可从指定消息之前继续读取。 */
    suspend fun messages(conversation: String, before: ChatMessage?): List<ChatMessage>? {
        // Each page asks for PageSize messages.
        val variables = JSONObject().put("conversation_id", conversation).put("limit", PageSize)
        // The cursor is the given message's time and id.
        before?.let {
            variables.put("before", it.sentAt).put("before_id", it.id)
        }
        return call("chat:verified:messages", variables)?.objects("messages")?.mapNotNull {
            ChatMessage.read(it, conversation)
        }?.distinctBy { it.id }
    }

    /**
     * 重新读取最新一页，并向前翻页直到覆盖 earliest；任一页中出现不早于翻页起点的消息时返回 null。
     */
    suspend fun refreshedHistory(conversation: String, earliest: ChatMessage?): ChatHistory? {
        // Starts from the newest page and walks older pages.
        var earliestPage = messages(conversation, null) ?: return null
        var loaded = earliestPage
        // A page shorter than PageSize means the start was reached, so paging ends; with no
        // earliest, only the newest page is read.
        while (earliest != null && earliestPage.size == PageSize) {
            // The page's first message is taken as its oldest; a message without sentAt stops
            // paging.
            val oldest = earliestPage.first().takeIf { it.sentAt != null } ?: break
            // Stops once earliest is not strictly older than the page's oldest message, meaning it
            // is already covered.
            if (!earliest.precedes(oldest)) {
                break
            }
            earliestPage = messages(conversation, oldest) ?: return null
            // Any message at or after the cursor shows the page did not follow it, so the whole
            // refresh fails.
            if (earliestPage.any { !it.precedes(oldest) }) {
                return null
            }
            loaded = earliestPage + loaded
        }
        // The flag is true when the last page read was full, meaning older messages may exist.
        return ChatHistory(
            loaded.distinctBy { it.id },
            earliestPage.size == PageSize
        )
    }

    /**
     * 发送文本消息；只有回执中的消息与草稿一致时才确认。
     */
    suspend fun sendText(draft: PendingChatText): ChatTextDelivery {
        // Without a peer, nothing is sent.
        val active = peer.value ?: return ChatTextDelivery.Disconnected
        val response = request("chat:verified:send", JSONObject()
            .put("message_id", draft.id)
            .put("conversation_id", draft.conversationId)
            .put("content", draft.content).apply {
                draft.replyId?.let { put("reply_to_id", it) }
            })
        if (peer.value !== active) {
            // 等待期间连接已更换
            return ChatTextDelivery.Disconnected
        }
        // An explicit refusal other than send_unavailable is final; send_unavailable or no reply
        // at all falls through to Unconfirmed.
        if (response != null && response.opt("success") == false && response.optString("code") != "send_unavailable") {
            return ChatTextDelivery.Rejected
        }
        // Confirmed only when the returned message repeats the draft's id, sender, text, reply
        // target and text type and is not removed.
        val message = response?.takeIf { it.opt("success") == true }
            ?.optJSONObject("message")?.let {
                ChatMessage.read(it, draft.conversationId)
            }
            ?.takeIf {
                it.id == draft.id &&
                    it.senderId == session.profile.id &&
                    it.text == draft.content &&
                    it.replyId == draft.replyId &&
                    it.type == "text" &&
                    !it.removed
            }
        return message?.let(ChatTextDelivery::Confirmed) ?: ChatTextDelivery.Unconfirmed
    }

    /** 编辑（content 非空）或删除消息；命令不可用时重新读取该消息来确认结果。 */
    suspend fun mutateMessage(conversation: String, original: ChatMessage, content: String?): ChatMutationResult {
        // Changes must be allowed for this user, and only text messages can be edited.
        val userId = session.profile.id
        if (
            !original.canChange(userId) ||
            content != null && original.type != "text"
        ) {
            return ChatMutationResult.Rejected
        }
        val active = peer.value ?: return ChatMutationResult.Unavailable
        // A null content deletes, otherwise edits; the expected content and edit time let the
        // server report a change made in between.
        val response = request("chat:verified:${if (content == null) "delete_message" else "edit_message"}", JSONObject()
            .put("conversation_id", conversation)
            .put("message_id", original.id)
            .put("expected_content", original.text ?: "")
            .put("expected_edited_at", original.editedAt ?: JSONObject.NULL)
            .apply { content?.let { put("content", it) } })
        // A reply other than mutation_unavailable decides directly: message_changed is a conflict
        // and any other non-success a rejection.
        if (response != null && response.optString("code") != "mutation_unavailable") {
            if (response.optString("code") == "message_changed") {
                return ChatMutationResult.Conflict
            }
            if (response.opt("success") != true) {
                return ChatMutationResult.Rejected
            }
        }
        // Without a usable reply, the message is read back by id, and exactly one result is
        // required.
        val view = if (response != null && response.optString("code") != "mutation_unavailable") {
            response.optJSONObject("message")
        } else {
            call("chat:verified:messages", JSONObject()
                .put("conversation_id", conversation)
                .put("message_id", original.id))
                ?.objects("messages")?.singleOrNull()
        }
        // A reply from a replaced connection is not trusted.
        if (peer.value !== active) {
            return ChatMutationResult.Unavailable
        }
        val message = view?.let { ChatMessage.read(it, conversation) }
            ?.takeIf {
                it.id == original.id &&
                    it.senderId == userId &&
                    it.type == original.type &&
                    if (content == null) {
                        it.removed
                    } else {
                        !it.removed && it.text == content && it.editedAt != null
                    }
            }
            ?: return ChatMutationResult.Unavailable
        return ChatMutationResult.Confirmed(message)
    }

    /** 标记已读；返回服务端是否确认成功。 */
    suspend fun markRead(conversation: String, message: String): Boolean =
        call("chat:verified:read", JSONObject()
            .put("conversation_id", conversation)
            .put("message_id", message)) != null

    /** 只返回 success 为 true 的响应。 */
    private suspend fun call(event: String, body: JSONObject): JSONObject? {
        // Replies without success true, including explicit failures, become null.
        val response = request(event, body)
        return response?.takeIf { it.opt("success") == true }
    }

    /** 请求交给 serve 的工作循环发送；带有其他 Organization 标识的响应被丢弃。 */
    private suspend fun request(event: String, body: JSONObject): JSONObject? {
        // Without a chat session, nothing is queued.
        val chatSession = session.chatSession ?: return null
        val payload = JSONObject()
            .put("session", chatSession)
            .put("payload", body)
        val result = CompletableDeferred<JSONObject?>()
        // Fails at once when four requests are pending or the channel has been closed.
        if (requests.trySend(Request(event, payload, result)).isFailure) {
            return null
        }
        // Waits up to 12 seconds; cancelling in finally marks the request inactive so serve skips
        // it if not yet taken, and has no effect on a completed result.
        return try {
            withTimeoutOrNull(12_000) { result.await() }
        } finally {
            result.cancel()
        }?.takeIf { response ->
            listOfNotNull(response.opt("org_code"), response.opt("orgCode")).all {
                it == session.profile.organization
            }
        }
    }

    /** 依次处理请求队列；只读模式下只放行读事件，且不把 Socket 设为当前 Peer。 */
    suspend fun serve(socket: Socket, readOnly: Boolean = false) {
        // Read-only sockets serve requests but never become the peer.
        if (!readOnly) {
            mutablePeer.value = socket
        }
        try {
            // Requests are handled one at a time until the channel is cancelled or this coroutine
            // ends.
            for (request in requests) {
                // Skips requests whose caller already timed out.
                if (!request.result.isActive) {
                    continue
                }
                // Only the read events listed below pass in read-only mode; others get null.
                if (readOnly && request.event !in readEvents) {
                    request.result.complete(null)
                    continue
                }
                try {
                    // Each send waits at most 8 seconds, below the caller's 12, so one stalled
                    // reply holds the queue for only that long.
                    request.result.complete(withTimeoutOrNull(8_000) { socket.serve(request) })
                } finally {
                    // Completes with null after timeouts or errors; a second complete on a
                    // finished result is ignored.
                    request.result.complete(null)
                }
            }
        } finally {
            // Clears the peer only if it is still this socket, so a newer serve's socket stays.
            mutablePeer.compareAndSet(socket, null)
        }
    }

    /** 取消请求队列。 */
    fun close() {
        // Ends the serve loops, and queued requests complete with null.
        requests.cancel()
    }

    /**
     * 绕过请求队列，直接在当前已连接的 Socket 上发送请求。
     */
    @Throws(JSONException::class)
    suspend fun requestCall(event: String, fields: JSONObject): JSONObject? {
        // Requires a connected peer and a chat session, and the reply is not filtered on success.
        val active = peer.value?.takeIf { it.connected() } ?: return null
        val chatSession = session.chatSession ?: return null
        val payload = JSONObject().put("session", chatSession).put("payload", fields)
        // Socket.requestCall adds the chat:verified: prefix itself, so callers pass bare action
        // names.
        return withTimeoutOrNull(8_000) { active.requestCall(event, payload) }
            ?.takeIf {
                // A reply is dropped if the peer changed while waiting or the organization does
                // not match.
                peer.value === active &&
                    it.matchesOrganization(session.profile.organization)
            }
    }

    companion object {
        /**
         * Also used by refreshedHistory, where only a full page leads to reading further back.
         */
        const val PageSize = 50

        /**
         * The events a read-only serve loop will forward; every other event is answered with null.
         */
        private val readEvents = setOf(
            "chat:verified:conversations",
            "chat:verified:users",
            "chat:verified:messages",
            "chat:verified:communities",
            "chat:verified:community_members",
            "chat:verified:channel_members"
        )
    }

    /**
     * The deferred result is awaited and cancelled by request, and completed by serve.
     */
    internal data class Request(
        val event: String,
        val body: JSONObject,
        val result: CompletableDeferred<JSONObject?>
    )
}
