package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.namespace.Namespace;
import java.time.Instant;
import java.util.Map;
import org.json.JSONObject;

/**
 * The socket.io side of the stand-in (path /socket.io, websocket transport): the handshake's
 * auth {org_code}, the "auth" event that binds a socket to a signed-in user, presence
 * (user:joined / user:left to the organization's room), push token registration, and the
 * status requests a fresh account connection makes (maintenance:get, nosales:lastReportDates).
 * Every answer is an ack object; an unauthenticated socket gets {success: false}.
 */
final class LiveLink {
    private static final String USER = "userId";
    private static final String CHAT = "chatScope";

    private final State state;
    private SocketIOServer server;

    LiveLink(State state) {
        this.state = state;
    }

    void bind(SocketIOServer server) {
        this.server = server;
        server.getNamespace(Namespace.DEFAULT_NAME).addAuthTokenListener((token, client) -> {
            Object code = token instanceof Map<?, ?> map ? map.get("org_code") : null;
            synchronized (state) {
                State.Organization org = code == null ? null : state.organizations.get(code.toString());
                if (org == null || !org.active) return new AuthTokenResult(false, Map.of("message", "Unknown organization"));
            }
            client.set("org", code.toString());
            return AuthTokenResult.AuthTokenResultSuccess;
        });
        server.addEventListener("auth", Map.class, event(this::auth));
        server.addEventListener("maintenance:get", Map.class, event((client, data, ack) -> {
            State.User user = user(client);
            if (user == null) return denied();
            State.Organization org = state.organizations.get(user.organization);
            return new JSONObject().put("success", true).put("org_code", org.code)
                .put("active", org.maintenanceActive).put("message", org.maintenanceMessage);
        }));
        server.addEventListener("nosales:lastReportDates", Map.class, event((client, data, ack) -> {
            State.User user = user(client);
            if (user == null) return denied();
            // No no-sales reports exist yet in this stand-in, so no store has a last report date.
            return new JSONObject().put("success", true).put("org_code", user.organization).put("dates", new JSONObject());
        }));
        server.addEventListener("push:register", Map.class, event((client, data, ack) -> {
            State.User user = user(client);
            String token = data.optString("token", "").trim();
            if (user == null || token.isEmpty() || !user.id.equals(data.optString("user_id", user.id))) return denied();
            user.pushTokens.put(token, data.optString("platform", "android"));
            return new JSONObject().put("success", true);
        }));
        server.addEventListener("push:unregister", Map.class, event((client, data, ack) -> {
            State.User user = user(client);
            if (user == null) return denied();
            user.pushTokens.remove(data.optString("token", "").trim());
            return new JSONObject().put("success", true);
        }));
        NoSalesRoutes.bind(server, state, this);
        AdminRoutes.bind(server, state, this);
        StorefrontRoutes.bind(server, state, this);
        MessengerLink.bind(server, this, state);
        NotesRoutes.bind(server, state, this);
        AnalyticsRoutes.bind(server, state, this);
        server.addDisconnectListener(client -> {
            synchronized (state) {
                State.User user = user(client);
                if (user == null) return;
                client.del(USER);
                if (sockets(user) == 0) {
                    user.lastSeenAt = Instant.now().toString();
                    server.getRoomOperations("org:" + user.organization).sendEvent("user:left",
                        new JSONObject().put("userId", user.id).put("org_code", user.organization).toMap());
                }
            }
        });
    }

    /** A socket.io event handler that answers with an ack object. */
    interface Handler {
        JSONObject handle(SocketIOClient client, JSONObject data, AckRequest ack);
    }

    @SuppressWarnings("rawtypes")
    private DataListener<Map> event(Handler handler) {
        return (client, data, ack) -> {
            JSONObject body = data == null ? new JSONObject() : new JSONObject(data);
            JSONObject reply;
            synchronized (state) {
                reply = handler.handle(client, body, ack);
            }
            if (reply != null && ack.isAckRequested()) ack.sendAckData(reply.toMap());
        };
    }

    private static JSONObject denied() {
        return new JSONObject().put("success", false).put("error", "Not authenticated");
    }

    /** The user this socket authenticated as, while that user may still be served. */
    State.User user(SocketIOClient client) {
        String id = client.get(USER);
        State.User user = id == null ? null : state.users.get(id);
        return user != null && user.active ? user : null;
    }

    boolean chatScope(SocketIOClient client) {
        return Boolean.TRUE.equals(client.get(CHAT));
    }

    /** Whether the user has an authenticated socket now. */
    boolean online(State.User user) {
        return server != null && sockets(user) > 0;
    }

    private long sockets(State.User user) {
        return server.getRoomOperations("user:" + user.id).getClients().stream()
            .filter(c -> user.id.equals(c.get(USER))).count();
    }

    /**
     * Binds the socket to the user named in the event. The user must belong to the organization
     * the handshake named, be active, and hold a live session: the chat session sent along (which
     * then confirms the chat scope) or a session from an earlier sign-in. The answer confirms the
     * organization the socket is bound to (org_code).
     */
    private JSONObject auth(SocketIOClient client, JSONObject data, AckRequest ack) {
        String handshakeOrg = client.get("org");
        String userId = data.optString("userId", "");
        String orgCode = data.optString("orgCode", "");
        State.User user = state.users.get(userId);
        if (user == null || handshakeOrg == null || !handshakeOrg.equals(orgCode) || !user.organization.equals(orgCode)) {
            return new JSONObject().put("success", false).put("error", "Unknown user");
        }
        State.Organization org = state.organizations.get(orgCode);
        if (!user.active || org == null || !org.active) return new JSONObject().put("success", false).put("error", "Account is disabled");
        boolean chat = false;
        if (data.has("chatSession")) {
            State.Session session = state.session(data.optString("chatSession"), "chat");
            if (session == null || !session.userId().equals(user.id)) {
                return new JSONObject().put("success", false).put("error", "Chat session expired");
            }
            chat = true;
        } else if (!state.hasSession(user, "native")) {
            return new JSONObject().put("success", false).put("error", "Not signed in");
        }
        boolean wasOnline = sockets(user) > 0;
        client.set(USER, user.id);
        client.set(CHAT, chat);
        client.joinRoom("org:" + org.code);
        client.joinRoom("user:" + user.id);
        if (data.has("appVersion")) user.appVersion = data.optString("appVersion");
        user.lastSeenAt = Instant.now().toString();
        if (!wasOnline) {
            server.getRoomOperations("org:" + org.code).sendEvent("user:joined", client,
                new JSONObject().put("userId", user.id).put("org_code", org.code).toMap());
        }
        return new JSONObject().put("success", true).put("socketId", client.getSessionId().toString())
            .put("org_code", org.code).put("orgCode", org.code);
    }

    /** Tells the organization's sockets that a user's profile changed (the app re-reads auth/me). */
    void profileUpdated(State.User user) {
        if (server == null) return;
        server.getRoomOperations("org:" + user.organization).sendEvent("user:profile_updated",
            new JSONObject().put("userId", user.id).put("org_code", user.organization).toMap());
    }

    /** The organization's analytics import ended (route standin/analyticsReady): Home re-reads its readiness. */
    void analyticsReady(String org) {
        if (server == null) return;
        server.getRoomOperations("org:" + org).sendEvent("analytics:ready", new JSONObject().put("org_code", org).toMap());
    }
}
