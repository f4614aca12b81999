/*
 * Keeps an in-memory messenger of conversations, messages, communities with their channels, and
 * conference rooms, seeded once from the seed's "messenger" section, and answers acknowledged
 * Socket.IO requests against it. bind sets the static instance and registers one listener per
 * action; each request runs under a lock on the shared State. verified matches the chat session to
 * the socket's user, then handle dispatches by action name, and an IllegalArgumentException
 * becomes a failure reply. Handlers change the maps and push events to each affected user's
 * "user:<id>" room through tell; conversation rows work out unread counts and read status from
 * each member's last-read message. Conference calls only relay signalling between room
 * participants and track invitations that lapse after 45 seconds.
 */
package standin;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messenger: its data (conversations, messages, communities and their channels,
 * conference rooms; seeded from seed.json's "messenger" key) and its socket events. Every request
 * is "chat:verified:<action>" {session: chat_session, payload: {...}}, answered by an ack
 * {success, org_code, ...}; changes are told to the participants' sockets (chat:*, conf:*).
 */
final class MessengerLink {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final long INVITE_MILLISECONDS = 45_000;

    static final class Member {
        final String userId;
        String role;

        Member(String userId, String role) {
            this.userId = userId;
            this.role = role;
        }
    }

    static final class Message {
        final String id;
        final String conversationId;
        final String senderId;
        String type = "text";
        String content;
        final List<String> photos = new ArrayList<>();
        String fileUrl;
        Double audioDuration;
        String replyToId;
        boolean deleted;
        String editedAt;
        final String createdAt;

        Message(String id, String conversationId, String senderId, String content, String createdAt) {
            this.id = id;
            this.conversationId = conversationId;
            this.senderId = senderId;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    static final class Conversation {
        final String id;
        final String organization;
        final String type;
        String name;
        String description;
        String communityId;
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        /** The last message each user has read. */
        final Map<String, String> read = new LinkedHashMap<>();

        Conversation(String id, String organization, String type) {
            this.id = id;
            this.organization = organization;
            this.type = type;
        }
    }

    static final class Community {
        final String id;
        final String organization;
        String name;
        String description;
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<String> channels = new ArrayList<>();

        Community(String id, String organization) {
            this.id = id;
            this.organization = organization;
        }
    }

    static final class Room {
        final String id;
        final String organization;
        final String conversationId;
        final String hostId;
        final Set<String> participants = new LinkedHashSet<>();
        /** Invited users and when their invitation runs out (epoch milliseconds). */
        final Map<String, Long> pending = new LinkedHashMap<>();

        Room(String id, String organization, String conversationId, String hostId) {
            this.id = id;
            this.organization = organization;
            this.conversationId = conversationId;
            this.hostId = hostId;
        }
    }

    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<String, Community> communities = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    private final State state;
    private final LiveLink live;
    private SocketIOServer server;
    private String lastStamp = "";

    static MessengerLink instance;

    private MessengerLink(State state, LiveLink live) {
        this.state = state;
        this.live = live;
        JSONObject seed = state.seed.optJSONObject("messenger");
        if (seed == null) return;
        JSONObject avatars = seed.optJSONObject("avatars");
        if (avatars != null) avatars.keySet().forEach(id -> {
            State.User user = state.users.get(id);
            if (user != null) user.avatar = avatars.getString(id);
        });
        JSONArray list = seed.optJSONArray("conversations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            Conversation conversation = new Conversation(row.getString("id"), row.getString("org_code"), row.optString("type", "group"));
            conversation.name = row.optString("name", null);
            conversation.description = row.optString("description", null);
            JSONArray members = row.getJSONArray("participants");
            for (int m = 0; m < members.length(); m++) {
                JSONObject member = members.getJSONObject(m);
                conversation.members.put(member.getString("user_id"), new Member(member.getString("user_id"), member.optString("role", "member")));
            }
            JSONArray messages = row.optJSONArray("messages");
            for (int m = 0; messages != null && m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                conversation.messages.add(new Message(message.getString("id"), conversation.id, message.getString("sender_id"),
                    message.getString("content"), message.getString("created_at")));
            }
            conversations.put(conversation.id, conversation);
        }
        JSONArray groups = seed.optJSONArray("communities");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject row = groups.getJSONObject(i);
            Community community = new Community(row.getString("id"), row.getString("org_code"));
            community.name = row.getString("name");
            community.description = row.optString("description", null);
            JSONArray members = row.getJSONArray("members");
            for (int m = 0; m < members.length(); m++) {
                JSONObject member = members.getJSONObject(m);
                community.members.put(member.getString("user_id"), new Member(member.getString("user_id"), member.optString("role", "member")));
            }
            JSONArray channels = row.getJSONArray("channels");
            for (int c = 0; c < channels.length(); c++) {
                JSONObject channel = channels.getJSONObject(c);
                Conversation conversation = new Conversation(channel.getString("id"), community.organization, "channel");
                conversation.name = channel.getString("name");
                conversation.communityId = community.id;
                community.members.values().forEach(m -> conversation.members.put(m.userId, new Member(m.userId, m.role)));
                conversations.put(conversation.id, conversation);
                community.channels.add(conversation.id);
            }
            communities.put(community.id, community);
        }
    }

    /** Registers the messenger's events (one line in LiveLink.bind). */
    static void bind(SocketIOServer server, LiveLink live, State state) {
        MessengerLink link = new MessengerLink(state, live);
        link.server = server;
        instance = link;
        String[] actions = {"conversations", "users", "communities", "community_members", "channel_members", "create",
            "messages", "send", "edit_message", "delete_message", "read", "typing", "leave", "update_conversation",
            "add_participants", "create_community", "update_community", "add_channel", "rename_channel", "delete_channel",
            "add_community_members", "add_channel_members", "remove_community_member", "remove_channel_member",
            "start_conference", "call_join", "call_join_history", "call_resume", "call_decline", "call_leave",
            "call_invite_candidates", "call_invite", "call_kick", "call_offer", "call_answer", "call_ice_candidate",
            "call_media_state", "call_chat"};
        for (String action : actions) {
            server.addEventListener("chat:verified:" + action, Map.class, (client, data, ack) -> {
                JSONObject reply;
                synchronized (state) {
                    reply = link.verified(action, client, data == null ? new JSONObject() : new JSONObject(data));
                }
                if (ack.isAckRequested()) ack.sendAckData(reply.toMap());
            });
        }
    }

    /** Checks the chat session against the socket's user, then runs the action. */
    private JSONObject verified(String action, SocketIOClient client, JSONObject data) {
        State.User user = live.user(client);
        State.Session session = state.session(data.optString("session", null), "chat");
        if (user == null || session == null || !session.userId().equals(user.id)) return failure("Chat session expired");
        JSONObject payload = data.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();
        try {
            JSONObject reply = handle(action, user, payload);
            return reply.put("org_code", user.organization);
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("success", false).put("error", message);
    }

    private static JSONObject ok() {
        return new JSONObject().put("success", true);
    }

    private static IllegalArgumentException refused(String message) {
        return new IllegalArgumentException(message);
    }

    private JSONObject handle(String action, State.User user, JSONObject p) {
        return switch (action) {
            case "conversations" -> {
                JSONArray list = new JSONArray();
                conversations.values().stream().filter(c -> c.members.containsKey(user.id))
                    .forEach(c -> list.put(conversation(c, user)));
                yield ok().put("conversations", list);
            }
            case "users" -> {
                JSONArray list = new JSONArray();
                state.users.values().stream().filter(u -> u.organization.equals(user.organization) && u.active && u != user)
                    .forEach(u -> list.put(contact(u)));
                yield ok().put("users", list);
            }
            case "communities" -> {
                JSONArray list = new JSONArray();
                communities.values().stream().filter(c -> c.members.containsKey(user.id)).forEach(c -> list.put(community(c, user)));
                yield ok().put("communities", list);
            }
            case "create" -> createDirect(user, p);
            case "messages" -> messages(user, p);
            case "send" -> send(user, p);
            case "edit_message", "delete_message" -> mutate(user, p, action.equals("delete_message"));
            case "read" -> {
                Conversation c = participant(user, p.optString("conversation_id"));
                Message m = find(c, p.optString("message_id"));
                if (m == null) throw refused("Unknown message");
                c.read.put(user.id, m.id);
                yield ok().put("conversation_id", c.id);
            }
            case "typing" -> {
                Conversation c = participant(user, p.optString("conversation_id"));
                tell(c.members.keySet(), user.id, "chat:typing", new JSONObject().put("conversation_id", c.id).put("user_id", user.id)
                    .put("user_name", user.fullName).put("isTyping", p.optBoolean("isTyping")).put("org_code", user.organization));
                yield ok();
            }
            case "leave" -> leave(user, p);
            case "update_conversation", "add_participants" -> changeGroup(user, p, action.equals("add_participants"));
            case "create_community" -> createCommunity(user, p);
            case "community_members", "channel_members", "update_community", "add_channel", "rename_channel", "delete_channel",
                "add_community_members", "add_channel_members", "remove_community_member", "remove_channel_member" -> communityAction(action, user, p);
            default -> call(action, user, p);
        };
    }

    // ---- rows as the app reads them -------------------------------------------------------------

    private JSONObject member(Member member) {
        State.User user = state.users.get(member.userId);
        return new JSONObject().put("user_id", member.userId).put("user_name", user == null ? member.userId : user.fullName)
            .put("role", member.role).put("avatar", user == null || user.avatar == null ? JSONObject.NULL : user.avatar);
    }

    boolean online(State.User user) {
        return server.getRoomOperations("user:" + user.id).getClients().stream().anyMatch(c -> user.id.equals(c.get("userId")));
    }

    private JSONObject contact(State.User user) {
        String store = state.storeName(user);
        return new JSONObject().put("id", user.id).put("name", user.fullName).put("role", user.role)
            .put("storeName", store == null ? JSONObject.NULL : store).put("is_online", online(user))
            .put("lastSeenAt", user.lastSeenAt == null ? JSONObject.NULL : user.lastSeenAt)
            .put("avatar", user.avatar == null ? JSONObject.NULL : user.avatar).put("org_code", user.organization);
    }

    JSONObject message(Message m) {
        Conversation c = conversations.get(m.conversationId);
        State.User sender = state.users.get(m.senderId);
        JSONObject row = new JSONObject().put("id", m.id).put("conversation_id", m.conversationId).put("sender_id", m.senderId)
            .put("sender_name", sender == null ? JSONObject.NULL : sender.fullName).put("message_type", m.type)
            .put("content", m.deleted ? "" : m.content).put("photos", m.deleted ? new JSONArray() : new JSONArray(m.photos))
            .put("is_deleted", m.deleted).put("created_at", m.createdAt)
            .put("edited_at", m.editedAt == null ? JSONObject.NULL : m.editedAt)
            .put("reply_to_id", m.replyToId == null ? JSONObject.NULL : m.replyToId)
            .put("status", readByOthers(c, m) ? "read" : "sent").put("org_code", c.organization);
        if (m.fileUrl != null && !m.deleted) row.put("file_url", m.fileUrl);
        if (m.audioDuration != null) row.put("audio_duration", m.audioDuration);
        Message quoted = m.replyToId == null ? null : find(c, m.replyToId);
        if (quoted != null) {
            State.User author = state.users.get(quoted.senderId);
            row.put("reply_to", new JSONObject().put("id", quoted.id).put("conversation_id", c.id)
                .put("content", quoted.deleted ? "" : quoted.content).put("is_deleted", quoted.deleted)
                .put("sender_name", author == null ? JSONObject.NULL : author.fullName));
        }
        return row;
    }

    private static int position(Conversation c, String messageId) {
        for (int i = 0; i < c.messages.size(); i++) if (c.messages.get(i).id.equals(messageId)) return i;
        return -1;
    }

    private static boolean readByOthers(Conversation c, Message m) {
        int at = position(c, m.id);
        return c.members.keySet().stream().filter(id -> !id.equals(m.senderId))
            .allMatch(id -> c.read.containsKey(id) && position(c, c.read.get(id)) >= at) && c.members.size() > 1;
    }

    private JSONObject conversation(Conversation c, State.User viewer) {
        JSONArray participants = new JSONArray();
        c.members.values().forEach(m -> participants.put(member(m)));
        int readAt = c.read.containsKey(viewer.id) ? position(c, c.read.get(viewer.id)) : -1;
        long unread = 0;
        for (int i = readAt + 1; i < c.messages.size(); i++) {
            Message m = c.messages.get(i);
            if (!m.deleted && !viewer.id.equals(m.senderId)) unread++;
        }
        JSONObject row = new JSONObject().put("id", c.id).put("type", c.type).put("org_code", c.organization)
            .put("name", c.name == null ? JSONObject.NULL : c.name)
            .put("description", c.description == null ? JSONObject.NULL : c.description)
            .put("unread_count", unread).put("participants", participants)
            .put("last_message", c.messages.isEmpty() ? JSONObject.NULL : message(c.messages.get(c.messages.size() - 1)));
        if (c.communityId != null) row.put("community_id", c.communityId);
        return row;
    }

    private JSONObject community(Community community, State.User viewer) {
        JSONArray channels = new JSONArray();
        community.channels.forEach(id -> {
            Conversation channel = conversations.get(id);
            JSONObject row = conversation(channel, viewer);
            row.remove("participants");
            channels.put(row);
        });
        Member self = community.members.get(viewer.id);
        return new JSONObject().put("id", community.id).put("name", community.name).put("org_code", community.organization)
            .put("description", community.description == null ? JSONObject.NULL : community.description)
            .put("member_role", self == null ? JSONObject.NULL : self.role).put("channels", channels);
    }

    // ---- conversations and messages ---------------------------------------------------------------

    private Conversation participant(State.User user, String id) {
        Conversation c = conversations.get(id);
        if (c == null || !c.organization.equals(user.organization) || !c.members.containsKey(user.id)) throw refused("Unknown conversation");
        return c;
    }

    private static Message find(Conversation c, String id) {
        for (Message m : c.messages) if (m.id.equals(id)) return m;
        return null;
    }

    /** A time stamp later than every earlier one, so that history pages keep their order. */
    String stamp() {
        String now = STAMP.format(Instant.now());
        if (now.compareTo(lastStamp) <= 0) now = STAMP.format(Instant.parse(lastStamp).plusMillis(1));
        lastStamp = now;
        return now;
    }

    private JSONObject createDirect(State.User user, JSONObject p) {
        JSONArray ids = p.optJSONArray("participantIds");
        if (!"direct".equals(p.optString("type")) || ids == null || ids.length() != 1) throw refused("One participant is required");
        State.User other = state.users.get(ids.optString(0));
        if (other == null || other == user || !other.organization.equals(user.organization) || !other.active) throw refused("Unknown user");
        Conversation found = conversations.values().stream().filter(c -> c.type.equals("direct") && c.members.size() == 2
            && c.members.containsKey(user.id) && c.members.containsKey(other.id)).findFirst().orElse(null);
        if (found == null) {
            found = new Conversation(UUID.randomUUID().toString(), user.organization, "direct");
            found.members.put(user.id, new Member(user.id, "member"));
            found.members.put(other.id, new Member(other.id, "member"));
            conversations.put(found.id, found);
            tell(found.members.keySet(), null, "chat:conversation_updated", event(found));
        }
        return ok().put("conversation", conversation(found, user));
    }

    private JSONObject messages(State.User user, JSONObject p) {
        Conversation c = participant(user, p.optString("conversation_id"));
        JSONArray list = new JSONArray();
        if (p.has("message_id")) {
            Message m = find(c, p.optString("message_id"));
            if (m != null) list.put(message(m));
            return ok().put("messages", list);
        }
        int limit = Math.max(1, Math.min(p.optInt("limit", 50), 100));
        String before = p.optString("before", null);
        String beforeId = p.optString("before_id", "");
        Comparator<Message> order = Comparator.comparing((Message m) -> m.createdAt).thenComparing(m -> m.id.toLowerCase());
        List<Message> sorted = new ArrayList<>(c.messages);
        sorted.sort(order);
        List<Message> page = sorted.stream().filter(m -> before == null || m.createdAt.compareTo(before) < 0
            || m.createdAt.equals(before) && m.id.toLowerCase().compareTo(beforeId.toLowerCase()) < 0).toList();
        page.subList(Math.max(0, page.size() - limit), page.size()).forEach(m -> list.put(message(m)));
        return ok().put("messages", list);
    }

    /** Adds a message the sender numbered itself; a repeat of the same number gives the stored one back. */
    Message post(State.User user, Conversation c, String id, String content, String replyTo) {
        if (id == null || id.isBlank() || id.length() > 64) throw refused("message_id is required");
        Message existing = find(c, id);
        if (existing != null) {
            if (!existing.senderId.equals(user.id)) throw refused("Message id in use");
            return existing;
        }
        if (replyTo != null && find(c, replyTo) == null) throw refused("Unknown reply");
        Message m = new Message(id, c.id, user.id, content, stamp());
        m.replyToId = replyTo;
        c.messages.add(m);
        c.read.put(user.id, m.id);
        return m;
    }

    void announce(Conversation c, Message m) {
        tell(c.members.keySet(), null, "chat:message", event(c).put("message_id", m.id));
    }

    private JSONObject send(State.User user, JSONObject p) {
        Conversation c = participant(user, p.optString("conversation_id"));
        String content = p.optString("content", "");
        if (content.isBlank() || content.length() > 10_000) throw refused("Message text is required");
        String replyTo = p.isNull("reply_to_id") ? null : p.optString("reply_to_id");
        Message m = post(user, c, p.optString("message_id", null), content, replyTo);
        announce(c, m);
        return ok().put("message", message(m));
    }

    private JSONObject mutate(State.User user, JSONObject p, boolean delete) {
        Conversation c = participant(user, p.optString("conversation_id"));
        Message m = find(c, p.optString("message_id"));
        if (m == null || !m.senderId.equals(user.id) || m.deleted || m.type.equals("system")) throw refused("This message cannot be changed");
        String expectedEdit = p.isNull("expected_edited_at") ? null : p.optString("expected_edited_at");
        if (!p.optString("expected_content", "").equals(m.content == null ? "" : m.content)
            || !(expectedEdit == null ? m.editedAt == null : expectedEdit.equals(m.editedAt))) {
            return failure("The message has changed").put("code", "message_changed");
        }
        if (delete) {
            m.deleted = true;
        } else {
            String content = p.optString("content", "");
            if (content.isBlank() || !m.type.equals("text")) throw refused("Message text is required");
            m.content = content;
            m.editedAt = stamp();
        }
        tell(c.members.keySet(), null, delete ? "chat:message_deleted" : "chat:message_edited", event(c).put("message_id", m.id));
        return ok().put("message", message(m));
    }

    private static JSONObject event(Conversation c) {
        JSONObject row = new JSONObject().put("conversation_id", c.id).put("org_code", c.organization);
        if (c.communityId != null) row.put("community_id", c.communityId);
        return row;
    }

    /** Sends an event to the sockets of the given users, leaving out [except]. */
    void tell(Iterable<String> users, String except, String name, JSONObject data) {
        Map<String, Object> body = data.toMap();
        for (String id : users) {
            if (!id.equals(except)) server.getRoomOperations("user:" + id).sendEvent(name, body);
        }
    }

    // ---- groups ------------------------------------------------------------------------------------

    private Conversation group(State.User user, JSONObject p) {
        Conversation c = participant(user, p.optString("conversation_id"));
        String communityId = p.isNull("community_id") ? null : p.optString("community_id");
        if (!c.type.equals("group") && !c.type.equals("channel") || !java.util.Objects.equals(communityId, c.communityId)) {
            throw refused("Not a group");
        }
        return c;
    }

    private JSONObject groupReply(Conversation c) {
        JSONObject reply = ok().put("conversation_id", c.id);
        if (c.communityId != null) reply.put("community_id", c.communityId);
        return reply;
    }

    private JSONObject leave(State.User user, JSONObject p) {
        Conversation c = group(user, p);
        c.members.remove(user.id);
        c.read.remove(user.id);
        if (!c.members.isEmpty() && c.members.values().stream().noneMatch(m -> m.role.equals("admin"))) {
            c.members.values().iterator().next().role = "admin";
        }
        tell(List.of(user.id), null, "chat:conversation_removed", event(c));
        tell(c.members.keySet(), null, "chat:participants_updated", event(c));
        return groupReply(c);
    }

    private JSONObject changeGroup(State.User user, JSONObject p, boolean invite) {
        Conversation c = group(user, p);
        Member self = c.members.get(user.id);
        if (!self.role.equals("admin")) throw refused("Only an administrator can change the group");
        if (invite) {
            for (String id : ids(user, p.optJSONArray("user_ids"))) c.members.putIfAbsent(id, new Member(id, "member"));
            tell(c.members.keySet(), null, "chat:participants_updated", event(c));
        } else {
            String name = p.optString("name", "").trim();
            if (name.isEmpty() || name.length() > 255) throw refused("A name is required");
            c.name = name;
            c.description = p.optString("description", "");
            tell(c.members.keySet(), null, "chat:conversation_updated", event(c));
        }
        return groupReply(c).put("conversation", conversation(c, user));
    }

    /** Users of the caller's organization named in a list; an unknown one refuses the request. */
    private List<String> ids(State.User user, JSONArray list) {
        if (list == null || list.isEmpty() || list.length() > 100) throw refused("user_ids are required");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            State.User other = state.users.get(list.optString(i));
            if (other == null || !other.organization.equals(user.organization) || !other.active) throw refused("Unknown user");
            ids.add(other.id);
        }
        return ids;
    }

    // ---- communities and channels -------------------------------------------------------------------

    private JSONObject createCommunity(State.User user, JSONObject p) {
        String id = p.optString("community_id", "");
        String channelId = p.optString("channel_id", "");
        String name = p.optString("name", "").trim();
        if (id.isBlank() || channelId.isBlank() || name.isEmpty() || communities.containsKey(id) || conversations.containsKey(channelId)) {
            throw refused("Community cannot be created");
        }
        List<String> members = ids(user, p.optJSONArray("user_ids"));
        Community community = new Community(id, user.organization);
        community.name = name;
        community.description = p.optString("description", "");
        community.members.put(user.id, new Member(user.id, "admin"));
        members.forEach(m -> community.members.putIfAbsent(m, new Member(m, "member")));
        Conversation channel = new Conversation(channelId, user.organization, "channel");
        channel.name = "Общий";
        channel.communityId = id;
        community.members.values().forEach(m -> channel.members.put(m.userId, new Member(m.userId, m.role)));
        conversations.put(channel.id, channel);
        community.channels.add(channel.id);
        communities.put(id, community);
        tell(community.members.keySet(), null, "chat:community_updated", new JSONObject().put("community_id", id).put("org_code", user.organization));
        return communityReply(community, null, user).put("members", members(community.members));
    }

    private JSONObject communityReply(Community community, String channelId, State.User viewer) {
        JSONObject reply = ok().put("community_id", community.id).put("community", community(community, viewer));
        if (channelId != null) reply.put("channel_id", channelId);
        return reply;
    }

    private JSONArray members(Map<String, Member> members) {
        JSONArray list = new JSONArray();
        members.values().forEach(m -> list.put(member(m)));
        return list;
    }

    private JSONObject communityAction(String action, State.User user, JSONObject p) {
        Community community = communities.get(p.optString("community_id"));
        if (community == null || !community.organization.equals(user.organization) || !community.members.containsKey(user.id)) {
            throw refused("Unknown community");
        }
        String channelId = p.has("channel_id") && !p.isNull("channel_id") ? p.optString("channel_id") : null;
        Conversation channel = channelId == null ? null : conversations.get(channelId);
        boolean admin = community.members.get(user.id).role.equals("admin");
        boolean channelAction = action.contains("channel");
        if (channelAction && !action.equals("add_channel") && (channel == null || !community.channels.contains(channelId))) {
            throw refused("Unknown channel");
        }
        JSONObject told = new JSONObject().put("community_id", community.id).put("org_code", community.organization);
        switch (action) {
            case "community_members" -> {
                return communityReply(community, null, user).put("members", members(community.members));
            }
            case "channel_members" -> {
                return communityReply(community, channelId, user).put("members", members(channel.members));
            }
            case "update_community" -> {
                if (!admin) throw refused("Only an administrator can change the community");
                String name = p.optString("name", "").trim();
                if (name.isEmpty()) throw refused("A name is required");
                community.name = name;
                community.description = p.optString("description", "");
            }
            case "add_channel" -> {
                if (!admin) throw refused("Only an administrator can add channels");
                String name = p.optString("name", "").trim();
                if (channelId == null || name.isEmpty() || conversations.containsKey(channelId)) throw refused("Channel cannot be added");
                Conversation added = new Conversation(channelId, community.organization, "channel");
                added.name = name;
                added.communityId = community.id;
                community.members.values().forEach(m -> added.members.put(m.userId, new Member(m.userId, m.role)));
                conversations.put(channelId, added);
                community.channels.add(channelId);
            }
            case "rename_channel" -> {
                String name = p.optString("name", "").trim();
                if (name.isEmpty()) throw refused("A name is required");
                channel.name = name;
            }
            case "delete_channel" -> {
                if (!admin || community.channels.size() <= 1) throw refused("This channel cannot be deleted");
                community.channels.remove(channelId);
                conversations.remove(channelId);
                tell(community.members.keySet(), null, "chat:channel_deleted", new JSONObject(told.toString()).put("channel_id", channelId));
                return communityReply(community, channelId, user);
            }
            case "add_community_members", "add_channel_members" -> {
                if (channel == null ? !admin : !channel.members.containsKey(user.id)) throw refused("Members cannot be added here");
                for (String id : ids(user, p.optJSONArray("user_ids"))) {
                    community.members.putIfAbsent(id, new Member(id, "member"));
                    if (channel != null) channel.members.putIfAbsent(id, new Member(id, "member"));
                    else community.channels.forEach(c -> conversations.get(c).members.putIfAbsent(id, new Member(id, "member")));
                }
            }
            case "remove_community_member", "remove_channel_member" -> {
                String target = p.optString("user_id", "");
                Member removed = channel == null ? community.members.get(target) : channel.members.get(target);
                if (removed == null || removed.role.equals("admin") || target.equals(user.id)
                    || (channel == null ? !admin : !channel.members.containsKey(user.id))) {
                    throw refused("This member cannot be removed");
                }
                if (channel == null) {
                    community.members.remove(target);
                    community.channels.forEach(c -> conversations.get(c).members.remove(target));
                } else {
                    channel.members.remove(target);
                }
                tell(List.of(target), null, "chat:community_updated", told);
            }
            default -> throw refused("Unknown action");
        }
        tell(community.members.keySet(), null, "chat:community_updated", told);
        JSONObject reply = communityReply(community, channelId, user);
        if (action.endsWith("members") || action.endsWith("member")) {
            reply.put("members", members(channel == null ? community.members : channel.members));
        }
        return reply;
    }

    // ---- conference calls (signalling only) ---------------------------------------------------------

    private JSONObject callMember(State.User user) {
        return new JSONObject().put("userId", user.id).put("userName", user.fullName)
            .put("avatar", user.avatar == null ? JSONObject.NULL : user.avatar);
    }

    private JSONObject roomReply(Room room) {
        long now = System.currentTimeMillis();
        room.pending.values().removeIf(until -> until <= now);
        JSONArray participants = new JSONArray();
        room.participants.forEach(id -> participants.put(callMember(state.users.get(id))));
        JSONArray pending = new JSONArray();
        JSONObject expiries = new JSONObject();
        room.pending.forEach((id, until) -> {
            pending.put(callMember(state.users.get(id)));
            expiries.put(id, until - now);
        });
        return ok().put("roomId", room.id).put("hostId", room.hostId).put("conversation_id", room.conversationId)
            .put("participants", participants).put("pendingInvites", pending).put("pendingExpiries", expiries)
            .put("pendingMilliseconds", INVITE_MILLISECONDS).put("iceServers", new JSONArray());
    }

    private JSONObject roomEvent(Room room, State.User user) {
        return callMember(user).put("roomId", room.id).put("org_code", room.organization);
    }

    private void invite(Room room, State.User host, String target, String topic) {
        room.pending.put(target, System.currentTimeMillis() + INVITE_MILLISECONDS);
        JSONArray participants = new JSONArray();
        room.participants.forEach(id -> participants.put(callMember(state.users.get(id))));
        tell(List.of(target), null, "conf:incoming_invite", new JSONObject().put("roomId", room.id).put("inviterId", host.id)
            .put("inviterName", host.fullName).put("avatar", host.avatar == null ? JSONObject.NULL : host.avatar)
            .put("conversationId", room.conversationId).put("topic", topic == null ? JSONObject.NULL : topic)
            .put("participants", participants).put("org_code", room.organization));
    }

    private Room room(State.User user, JSONObject p) {
        Room room = rooms.get(p.optString("roomId"));
        if (room == null || !room.organization.equals(user.organization)) throw refused("The call has ended");
        return room;
    }

    private void end(Room room) {
        rooms.remove(room.id);
        tell(room.pending.keySet(), null, "conf:invite_cancelled", new JSONObject().put("roomId", room.id).put("org_code", room.organization));
    }

    private JSONObject call(String action, State.User user, JSONObject p) {
        switch (action) {
            case "start_conference" -> {
                Conversation c = participant(user, p.optString("conversation_id"));
                String callId = p.optString("call_id", "");
                try {
                    if (!UUID.fromString(callId).toString().equals(callId)) throw refused("call_id is not a UUID");
                } catch (IllegalArgumentException e) {
                    throw refused("call_id is not a UUID");
                }
                String roomId = "conf_" + callId;
                if (rooms.containsKey(roomId)) throw refused("The call exists");
                String topic = p.optString("topic", c.name == null ? "" : c.name);
                Room room = new Room(roomId, user.organization, c.id, user.id);
                rooms.put(roomId, room);
                Message started = post(user, c, callId, new JSONObject().put("type", "conference_started").put("roomId", roomId)
                    .put("topic", topic).toString(), null);
                started.type = "system";
                announce(c, started);
                c.members.keySet().stream().filter(id -> !id.equals(user.id)).forEach(id -> invite(room, user, id, topic));
                return ok().put("roomId", roomId).put("conversation_id", c.id);
            }
            case "call_join", "call_join_history" -> {
                Room room = rooms.get(p.optString("roomId"));
                if (room == null && action.equals("call_join_history")) {
                    Conversation c = participant(user, p.optString("conversation_id"));
                    Message m = find(c, p.optString("message_id"));
                    if (m == null || !m.type.equals("system") || !p.optString("roomId").equals("conf_" + m.id)) throw refused("No such call");
                    room = new Room("conf_" + m.id, user.organization, c.id, user.id);
                    rooms.put(room.id, room);
                }
                if (room == null || !room.organization.equals(user.organization)) throw refused("The call has ended");
                room.pending.remove(user.id);
                if (room.participants.add(user.id)) tell(room.participants, user.id, "conf:user_joined", roomEvent(room, user));
                return roomReply(room);
            }
            case "call_resume" -> {
                Room room = room(user, p);
                if (!room.participants.contains(user.id)) throw refused("Not in the call");
                return roomReply(room);
            }
            case "call_decline" -> {
                Room room = room(user, p);
                if (room.pending.remove(user.id) != null) tell(room.participants, user.id, "conf:invite_declined", roomEvent(room, user));
                return ok().put("roomId", room.id);
            }
            case "call_leave" -> {
                Room room = room(user, p);
                if (room.participants.remove(user.id)) tell(room.participants, user.id, "conf:user_left", roomEvent(room, user));
                if (room.participants.isEmpty()) end(room);
                return ok().put("roomId", room.id);
            }
            case "call_invite_candidates" -> {
                Room room = room(user, p);
                JSONArray users = new JSONArray();
                state.users.values().stream().filter(u -> u.organization.equals(user.organization) && u.active && u != user).forEach(u -> {
                    String store = state.storeName(u);
                    boolean online = online(u);
                    users.put(new JSONObject().put("id", u.id).put("name", u.fullName).put("storeName", store == null ? JSONObject.NULL : store)
                        .put("isOnline", online).put("supportsCalls", online));
                });
                return ok().put("roomId", room.id).put("users", users);
            }
            case "call_invite" -> {
                Room room = room(user, p);
                State.User target = state.users.get(p.optString("targetUserId"));
                if (target == null || !target.organization.equals(user.organization) || !room.participants.contains(user.id)) {
                    throw refused("Unknown user");
                }
                JSONObject reply = new JSONObject().put("success", false).put("roomId", room.id);
                if (room.participants.contains(target.id)) return reply.put("reason", "busy");
                Long until = room.pending.get(target.id);
                if (until != null && until > System.currentTimeMillis()) return reply.put("reason", "pending");
                invite(room, user, target.id, null);
                return ok().put("roomId", room.id).put("pendingMilliseconds", INVITE_MILLISECONDS);
            }
            case "call_kick" -> {
                Room room = room(user, p);
                String target = p.optString("targetUserId");
                if (!room.hostId.equals(user.id) || !room.participants.remove(target)) throw refused("This member cannot be removed");
                tell(List.of(target), null, "conf:kicked", new JSONObject().put("roomId", room.id).put("org_code", room.organization));
                tell(room.participants, null, "conf:user_left", roomEvent(room, state.users.get(target)));
                return ok().put("roomId", room.id);
            }
            case "call_offer", "call_answer", "call_ice_candidate" -> {
                Room room = room(user, p);
                String target = p.optString("targetUserId");
                if (!room.participants.contains(user.id) || !room.participants.contains(target)) throw refused("Not in the call");
                JSONObject relay = new JSONObject().put("roomId", room.id).put("fromUserId", user.id).put("fromUserName", user.fullName)
                    .put("org_code", room.organization);
                if (action.equals("call_ice_candidate")) relay.put("candidate", p.optJSONObject("candidate"));
                else relay.put("sdp", p.optJSONObject("sdp"));
                tell(List.of(target), null, "conf:" + action.substring("call_".length()), relay);
                return ok().put("roomId", room.id);
            }
            case "call_media_state" -> {
                Room room = room(user, p);
                tell(room.participants, user.id, "conf:media_state", roomEvent(room, user).put("isMuted", p.optBoolean("isMuted"))
                    .put("isVideoEnabled", p.optBoolean("isVideoEnabled")).put("isSharingScreen", p.optBoolean("isSharingScreen")));
                return ok().put("roomId", room.id);
            }
            case "call_chat" -> {
                Room room = room(user, p);
                String text = p.optString("text", "").trim();
                if (text.isEmpty() || text.length() > 2000 || !room.participants.contains(user.id)) throw refused("Message text is required");
                tell(room.participants, user.id, "conf:chat_message", roomEvent(room, user).put("text", text));
                return ok().put("roomId", room.id);
            }
            default -> throw refused("Unknown action");
        }
    }
}
