package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Administration on the stand-in. HTTP: the managed users (users/index, show, create,
 * update, delete), rolePermissions/update, and the platform root's organizations
 * (organizations/nativeIndex, nativeCreate, nativeSettings/{id} GET/PUT, nativeUpdate/{id} PUT).
 * socket.io: users:getAll / users:getOnline, user:verified:publish_profile_update,
 * role_permissions:verified:publish, maintenance:verified:set (pushes maintenance:changed) and the
 * emergency:verified:* events (pushing emergency:new / updated / deactivated). Verified events
 * carry {session: chat_session, payload: {…}}. Broadcasts start from seed.json's
 * "administration.emergency" list and live in memory.
 */
final class AdminRoutes {

    static final class Broadcast {
        long id;
        String org;
        String title;
        String message;
        String senderId;
        String senderName;
        boolean active = true;
        String createdAt;
        final Map<String, String> reads = new LinkedHashMap<>();
        /** Users who dismissed it; a dismissal also counts as a read. */
        final Set<String> dismissed = new LinkedHashSet<>();
    }

    private static final List<Broadcast> broadcasts = new ArrayList<>();
    private static long nextBroadcast = 1;
    private static boolean seeded;

    private AdminRoutes() {
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    /** The answer to an administration route, or null when the route is not one of them. */
    static JSONObject route(String route, Api.Request req, State state, Api api) {
        if (route.equals("users/index")) return usersIndex(req, state, api);
        if (route.startsWith("users/show/")) return userShow(req, state, api, route.substring("users/show/".length()));
        if (route.equals("users/create")) return userSave(req, state, api, null);
        if (route.startsWith("users/update/")) return userSave(req, state, api, route.substring("users/update/".length()));
        if (route.startsWith("users/delete/")) return userDelete(req, state, api, route.substring("users/delete/".length()));
        if (route.equals("rolePermissions/update")) return rolePermissionsUpdate(req, state, api);
        if (route.equals("organizations/nativeIndex")) {
            api.platformRoot(req);
            JSONArray list = new JSONArray();
            state.organizations.values().forEach(org -> list.put(organization(org)));
            return new JSONObject().put("organizations", list);
        }
        if (route.equals("organizations/nativeCreate")) return organizationCreate(req, state, api);
        if (route.startsWith("organizations/nativeSettings/")) return organizationSettings(req, state, api, route.substring("organizations/nativeSettings/".length()));
        if (route.startsWith("organizations/nativeUpdate/")) return organizationUpdate(req, state, api, route.substring("organizations/nativeUpdate/".length()));
        return null;
    }

    /** The role's permission as configured for its organization, else the app's default for the role. */
    static boolean permitted(State.Organization org, String role, String permission) {
        JSONObject configured = org.rolePermissions.optJSONObject(role);
        Object value = configured == null ? null : configured.opt(permission);
        if (Boolean.TRUE.equals(value) || Integer.valueOf(1).equals(value)) return true;
        if (Boolean.FALSE.equals(value) || Integer.valueOf(0).equals(value)) return false;
        boolean top = Set.of("root", "director", "systemAnalyst").contains(role);
        return switch (permission) {
            case "canManageUsers" -> top || role.equals("manager") || Set.of("chef", "sousChef", "sous_chef").contains(role);
            case "canDeleteUsers" -> top;
            default -> false;
        };
    }

    private static State.User manager(Api.Request req, State state, Api api, String permission) {
        State.User user = api.actingUser(req);
        // Chef roles count as managers for permissions (Profile.permissionsRole).
        String role = Set.of("chef", "sousChef", "sous_chef").contains(user.role) ? "manager" : user.role;
        if (!permitted(state.organizations.get(user.organization), role, permission)) throw new Api.Failure(403, "Not allowed");
        return user;
    }

    static JSONObject rosterRow(State state, State.User user, boolean online) {
        String storeName = state.storeName(user);
        return new JSONObject()
            .put("id", user.id)
            .put("org_code", user.organization)
            .put("username", user.username)
            .put("fullName", user.fullName)
            .put("role", user.role)
            .put("storeCode", user.storeCode == null ? JSONObject.NULL : user.storeCode)
            .put("storeName", storeName == null ? JSONObject.NULL : storeName)
            .put("isActive", user.active)
            .put("isOnline", online)
            .put("lastSeenAt", user.lastSeenAt == null ? JSONObject.NULL : user.lastSeenAt)
            .put("appVersion", user.appVersion == null ? JSONObject.NULL : user.appVersion);
    }

    private static JSONObject usersIndex(Api.Request req, State state, Api api) {
        State.User user = manager(req, state, api, "canManageUsers");
        return new JSONObject().put("org_code", user.organization).put("users", roster(state, user.organization, null));
    }

    static JSONArray roster(State state, String organization, LiveLink live) {
        JSONArray users = new JSONArray();
        state.users.values().stream().filter(u -> u.organization.equals(organization))
            .forEach(u -> users.put(rosterRow(state, u, live != null && live.online(u))));
        return users;
    }

    private static State.User target(State state, State.User user, String id) {
        State.User target = state.users.get(id);
        if (target == null || !target.organization.equals(user.organization)) throw new Api.Failure(404, "Unknown user");
        return target;
    }

    private static JSONObject userShow(Api.Request req, State state, Api api, String id) {
        State.User target = target(state, manager(req, state, api, "canManageUsers"), id);
        return new JSONObject()
            .put("id", target.id)
            .put("org_code", target.organization)
            .put("username", target.username)
            .put("fullName", target.fullName)
            .put("email", target.email == null ? JSONObject.NULL : target.email)
            .put("role", target.role)
            .put("storeCode", target.storeCode == null ? JSONObject.NULL : target.storeCode)
            .put("isActive", target.active)
            .put("fieldPermissions", target.fieldPermissions.isEmpty() ? new JSONArray() : new JSONObject(target.fieldPermissions.toString()));
    }

    /** users/create (POST, 201) and users/update/{id} (PUT): a password is required only to create. */
    private static JSONObject userSave(Api.Request req, State state, Api api, String id) {
        if (!req.method().equals(id == null ? "POST" : "PUT")) throw new Api.Failure(404, "Wrong method");
        State.User user = manager(req, state, api, "canManageUsers");
        JSONObject body = req.json();
        String username = body.optString("username", "").trim();
        String fullName = body.optString("fullName", "").trim();
        String role = body.optString("role", "").trim();
        String password = body.optString("password", "");
        String storeCode = body.isNull("storeCode") ? null : body.optString("storeCode", "").trim();
        if (storeCode != null && storeCode.isEmpty()) storeCode = null;
        State.Organization org = state.organizations.get(user.organization);
        if (username.isEmpty() || fullName.isEmpty() || role.isEmpty()) throw new Api.Failure(400, "username, fullName and role are required");
        if (!username.toLowerCase().startsWith(org.code.toLowerCase() + "_")) throw new Api.Failure(400, "The login must start with " + org.code + "_");
        if (storeCode != null && !org.stores.containsKey(storeCode)) throw new Api.Failure(400, "Unknown store");
        if (id == null && password.length() < 6 || id != null && !password.isEmpty() && password.length() < 6) throw new Api.Failure(400, "Password too short");
        State.User existing = state.userByUsername(username);
        State.User target;
        if (id == null) {
            if (existing != null || username.equalsIgnoreCase(state.root.username)) throw new Api.Failure(409, "Login is taken");
            long next = state.users.keySet().stream().mapToLong(k -> {
                try {
                    return Long.parseLong(k);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }).max().orElse(0) + 1;
            target = new State.User(String.valueOf(next), org.code);
            state.users.put(target.id, target);
        } else {
            target = target(state, user, id);
            if (existing != null && existing != target) throw new Api.Failure(409, "Login is taken");
        }
        target.username = username;
        target.fullName = fullName;
        target.email = body.isNull("email") ? null : body.optString("email", null);
        target.role = role;
        target.storeCode = storeCode;
        target.active = body.optBoolean("isActive", true);
        if (!password.isEmpty()) target.password = password;
        JSONObject fields = body.optJSONObject("fieldPermissions");
        if (fields != null) {
            target.fieldPermissions.keySet().clear();
            fields.keySet().forEach(key -> target.fieldPermissions.put(key, fields.get(key)));
        }
        if (!target.active) state.revokeAll(target);
        return new JSONObject().put("id", target.id);
    }

    private static JSONObject userDelete(Api.Request req, State state, Api api, String id) {
        if (!req.method().equals("DELETE")) throw new Api.Failure(404, "Use DELETE");
        State.User user = manager(req, state, api, "canDeleteUsers");
        State.User target = target(state, user, id);
        if (target == user) throw new Api.Failure(403, "You cannot delete yourself");
        state.revokeAll(target);
        state.users.remove(target.id);
        return new JSONObject();
    }

    /** PUT rolePermissions/update {permissions: {role: {permission: bool}}}: root, director, systemAnalyst. */
    private static JSONObject rolePermissionsUpdate(Api.Request req, State state, Api api) {
        if (!req.method().equals("PUT")) throw new Api.Failure(404, "Use PUT");
        State.User user = api.actingUser(req);
        if (!Set.of("root", "director", "systemAnalyst").contains(user.role)) throw new Api.Failure(403, "Not allowed");
        JSONObject changes = req.json().optJSONObject("permissions");
        if (changes == null) throw new Api.Failure(400, "permissions is required");
        State.Organization org = state.organizations.get(user.organization);
        int count = 0;
        for (String role : changes.keySet()) {
            JSONObject fields = changes.optJSONObject(role);
            if (fields == null) throw new Api.Failure(400, "Bad permissions of " + role);
            JSONObject stored = org.rolePermissions.optJSONObject(role);
            if (stored == null) org.rolePermissions.put(role, stored = new JSONObject());
            for (String field : fields.keySet()) {
                if (!(fields.get(field) instanceof Boolean value)) throw new Api.Failure(400, "Bad value of " + field);
                stored.put(field, value);
                count++;
            }
        }
        return new JSONObject().put("updatedCount", count);
    }

    // ---- organizations (platform root) --------------------------------------------------------

    static JSONObject organization(State.Organization org) {
        return new JSONObject().put("id", String.valueOf(org.id)).put("code", org.code)
            .put("display_name", org.displayName).put("db_name", org.dbName).put("is_active", org.active);
    }

    private static State.Organization organizationById(State state, String id) {
        return state.organizations.values().stream().filter(o -> String.valueOf(o.id).equals(id)).findFirst()
            .orElseThrow(() -> new Api.Failure(404, "Unknown organization"));
    }

    private static JSONObject organizationCreate(Api.Request req, State state, Api api) {
        api.platformRoot(req);
        JSONObject body = req.json();
        String code = body.optString("code", "").trim().toLowerCase();
        String title = body.optString("display_name", "").trim();
        if (!code.matches("[a-z0-9_-]{2,50}") || title.isEmpty()) throw new Api.Failure(400, "code and display_name are required");
        if (state.organizations.containsKey(code)) throw new Api.Failure(409, "Code is taken");
        String db = body.optString("db_name", "").trim();
        if (db.isEmpty()) db = "org_" + code.replace('-', '_');
        long id = state.organizations.values().stream().mapToLong(o -> o.id).max().orElse(0) + 1;
        State.Organization org = new State.Organization(id, code);
        org.displayName = title;
        org.dbName = db;
        org.active = true;
        state.organizations.put(code, org);
        return organization(org);
    }

    /** The editable settings of an organization, grouped as the app's editor shows them. */
    private static final String[][] SETTINGS = {
        {"branding", "Брендинг", "branding.app_name", "Название приложения", "text"},
        {"branding", "Брендинг", "branding.chain_title", "Название сети", "text"},
        {"branding", "Брендинг", "branding.subtitle", "Подзаголовок", "text"},
        {"branding", "Брендинг", "branding.primary_color", "Основной цвет", "color"},
        {"branding", "Брендинг", "branding.accent_color", "Акцентный цвет", "color"},
        {"branding", "Брендинг", "branding.background_color", "Цвет фона", "color"},
        {"branding", "Брендинг", "branding.launcher_icon", "Иконка приложения", "launcher_icon"},
        {"general", "Общие", "general.website", "Сайт", "url"},
        {"general", "Общие", "general.store_limit", "Лимит магазинов", "number"},
        {"general", "Общие", "general.culinary_enabled", "Кулинария", "bool"},
    };

    private static String revision(State.Organization org) {
        try {
            String text = org.displayName + "|" + org.active + "|" + new JSONObject(org.settings).toString();
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject organizationSettings(Api.Request req, State state, Api api, String id) {
        api.platformRoot(req);
        State.Organization org = organizationById(state, id);
        if (req.method().equals("PUT")) {
            JSONObject body = req.json();
            if (!revision(org).equals(body.optString("revision"))) throw new Api.Failure(409, "The settings were changed meanwhile");
            String title = body.optString("display_name", "").trim();
            if (title.isEmpty()) throw new Api.Failure(400, "display_name is required");
            JSONObject settings = body.optJSONObject("settings");
            if (settings != null) {
                for (String key : settings.keySet()) {
                    boolean known = false;
                    for (String[] field : SETTINGS) known |= field[2].equals(key);
                    if (!known) throw new Api.Failure(400, "Unknown setting " + key);
                    org.settings.put(key, String.valueOf(settings.get(key)));
                }
            }
            org.displayName = title;
            org.active = body.optBoolean("is_active", org.active);
            return organization(org);
        }
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (String[] field : SETTINGS) {
            JSONObject group = groups.computeIfAbsent(field[0], key -> new JSONObject().put("id", key).put("label", field[1]).put("fields", new JSONArray()));
            String fallback = field[4].equals("bool") ? "0" : "";
            group.getJSONArray("fields").put(new JSONObject().put("id", field[2]).put("label", field[3]).put("type", field[4])
                .put("value", org.settings.getOrDefault(field[2], fallback)));
        }
        return new JSONObject().put("organization", organization(org)).put("revision", revision(org)).put("groups", new JSONArray(groups.values()));
    }

    private static JSONObject organizationUpdate(Api.Request req, State state, Api api, String id) {
        if (!req.method().equals("PUT")) throw new Api.Failure(404, "Use PUT");
        api.platformRoot(req);
        State.Organization org = organizationById(state, id);
        JSONObject body = req.json();
        if (!org.displayName.equals(body.optString("expected_display_name")) || org.active != body.optBoolean("expected_is_active")) {
            throw new Api.Failure(409, "The organization was changed meanwhile");
        }
        String title = body.optString("display_name", "").trim();
        if (title.isEmpty()) throw new Api.Failure(400, "display_name is required");
        org.displayName = title;
        org.active = body.optBoolean("is_active", org.active);
        return organization(org);
    }

    // ---- socket.io ----------------------------------------------------------------------------

    static void bind(SocketIOServer server, State state, LiveLink live) {
        seed(state);
        server.addEventListener("users:getAll", Map.class, event(state, (client, data) -> {
            State.User user = live.user(client);
            if (user == null || !permitted(state.organizations.get(user.organization), user.role, "canManageUsers")) return denied();
            return new JSONObject().put("success", true).put("org_code", user.organization).put("users", roster(state, user.organization, live));
        }));
        server.addEventListener("users:getOnline", Map.class, event(state, (client, data) -> {
            State.User user = live.user(client);
            if (user == null) return denied();
            JSONArray online = new JSONArray();
            state.users.values().stream().filter(u -> u.organization.equals(user.organization) && live.online(u))
                .forEach(u -> online.put(new JSONObject().put("userId", u.id).put("org_code", u.organization)));
            return new JSONObject().put("success", true).put("org_code", user.organization).put("users", online);
        }));
        // The plain form of the same publish (sessions without a chat session): relayed, no acknowledgement.
        server.addEventListener("user:profile_updated", Map.class, event(state, (client, data) -> {
            State.User user = live.user(client);
            State.User target = state.users.get(data.optString("userId"));
            if (user != null && target != null && target.organization.equals(user.organization)) live.profileUpdated(target);
            return null;
        }));
        server.addEventListener("user:verified:publish_profile_update", Map.class, event(state, (client, data) -> {
            State.User user = verified(state, live, client, data);
            if (user == null) return denied();
            State.User target = state.users.get(data.optJSONObject("payload").optString("user_id"));
            if (target == null || !target.organization.equals(user.organization)) return denied();
            live.profileUpdated(target);
            return new JSONObject().put("success", true);
        }));
        server.addEventListener("role_permissions:verified:publish", Map.class, event(state, (client, data) -> {
            State.User user = verified(state, live, client, data);
            if (user == null) return denied();
            server.getRoomOperations("org:" + user.organization).sendEvent("role_permissions:updated",
                new JSONObject().put("org_code", user.organization).toMap());
            return new JSONObject().put("success", true);
        }));
        server.addEventListener("maintenance:verified:set", Map.class, event(state, (client, data) -> {
            State.User user = verified(state, live, client, data);
            if (user == null || !user.role.equals("root")) return denied();
            JSONObject payload = data.optJSONObject("payload");
            if (!(payload.opt("active") instanceof Boolean active)) return denied();
            State.Organization org = state.organizations.get(user.organization);
            org.maintenanceActive = active;
            org.maintenanceMessage = payload.optString("message", "");
            server.getRoomOperations("org:" + org.code).sendEvent("maintenance:changed",
                new JSONObject().put("org_code", org.code).put("active", active).put("message", org.maintenanceMessage).toMap());
            return new JSONObject().put("success", true).put("org_code", org.code).put("active", active).put("message", org.maintenanceMessage);
        }));
        server.addEventListener("emergency:verified:active", Map.class, event(state, (client, data) -> {
            State.User user = verified(state, live, client, data);
            if (user == null) return denied();
            JSONArray list = new JSONArray();
            for (Broadcast b : broadcasts) {
                if (b.org.equals(user.organization) && b.active && !b.dismissed.contains(user.id)) list.put(row(b));
            }
            return new JSONObject().put("success", true).put("org_code", user.organization).put("broadcasts", list);
        }));
        server.addEventListener("emergency:verified:dismiss", Map.class, event(state, (client, data) -> {
            State.User user = verified(state, live, client, data);
            Broadcast b = user == null ? null : broadcast(user, data);
            if (b == null) return denied();
            b.dismissed.add(user.id);
            b.reads.putIfAbsent(user.id, Instant.now().toString());
            return new JSONObject().put("success", true);
        }));
        server.addEventListener("emergency:verified:list", Map.class, event(state, (client, data) -> {
            State.User user = admin(state, live, client, data);
            if (user == null) return denied();
            JSONArray list = new JSONArray();
            for (int i = broadcasts.size() - 1; i >= 0; i--) {
                Broadcast b = broadcasts.get(i);
                if (b.org.equals(user.organization)) list.put(row(b).put("is_active", b.active).put("created_at", b.createdAt).put("read_count", b.reads.size()));
            }
            return new JSONObject().put("success", true).put("broadcasts", list);
        }));
        server.addEventListener("emergency:verified:reads", Map.class, event(state, (client, data) -> {
            State.User user = admin(state, live, client, data);
            Broadcast b = user == null ? null : broadcast(user, data);
            if (b == null) return denied();
            JSONArray reads = new JSONArray();
            b.reads.forEach((id, at) -> {
                State.User reader = state.users.get(id);
                reads.put(new JSONObject().put("user_id", id).put("full_name", reader == null ? id : reader.fullName).put("read_at", at)
                    .put("avatar", reader == null || reader.avatar == null ? JSONObject.NULL : reader.avatar));
            });
            return new JSONObject().put("success", true).put("reads", reads);
        }));
        server.addEventListener("emergency:verified:send", Map.class, event(state, (client, data) -> {
            State.User user = admin(state, live, client, data);
            JSONObject payload = data.optJSONObject("payload");
            if (user == null || payload.optString("title").isBlank() || payload.optString("message").isBlank()) return denied();
            Broadcast b = new Broadcast();
            b.id = nextBroadcast++;
            b.org = user.organization;
            b.title = payload.optString("title").trim();
            b.message = payload.optString("message").trim();
            b.senderId = user.id;
            b.senderName = user.fullName;
            b.createdAt = Instant.now().toString();
            broadcasts.add(b);
            push(server, b, "emergency:new");
            return new JSONObject().put("success", true).put("broadcast", row(b));
        }));
        server.addEventListener("emergency:verified:update", Map.class, event(state, (client, data) -> {
            State.User user = admin(state, live, client, data);
            Broadcast b = user == null ? null : broadcast(user, data);
            JSONObject payload = data.optJSONObject("payload");
            if (b == null || payload.optString("title").isBlank() || payload.optString("message").isBlank()) return denied();
            b.title = payload.optString("title").trim();
            b.message = payload.optString("message").trim();
            push(server, b, "emergency:updated");
            return new JSONObject().put("success", true);
        }));
        server.addEventListener("emergency:verified:deactivate", Map.class, event(state, (client, data) -> {
            State.User user = admin(state, live, client, data);
            Broadcast b = user == null ? null : broadcast(user, data);
            if (b == null) return denied();
            b.active = false;
            push(server, b, "emergency:deactivated");
            return new JSONObject().put("success", true);
        }));
        server.addEventListener("emergency:verified:delete", Map.class, event(state, (client, data) -> {
            State.User user = admin(state, live, client, data);
            Broadcast b = user == null ? null : broadcast(user, data);
            if (b == null) return denied();
            broadcasts.remove(b);
            push(server, b, "emergency:deactivated");
            return new JSONObject().put("success", true);
        }));
    }

    /** seed.json's "administration": {"emergency": [{org_code, title, message, sender, active}]}. */
    private static void seed(State state) {
        if (seeded) return;
        seeded = true;
        JSONObject admin = state.seed.optJSONObject("administration");
        JSONArray list = admin == null ? null : admin.optJSONArray("emergency");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Broadcast b = new Broadcast();
            b.id = nextBroadcast++;
            b.org = item.getString("org_code");
            b.title = item.getString("title");
            b.message = item.getString("message");
            b.senderName = item.optString("sender", "");
            b.active = item.optBoolean("active", true);
            b.createdAt = item.optString("created_at", Instant.now().toString());
            broadcasts.add(b);
        }
    }

    private interface Handler {
        JSONObject handle(SocketIOClient client, JSONObject data);
    }

    @SuppressWarnings("rawtypes")
    private static DataListener<Map> event(State state, Handler handler) {
        return (client, data, ack) -> {
            JSONObject body = data == null ? new JSONObject() : new JSONObject(data);
            JSONObject reply;
            synchronized (state) {
                reply = handler.handle(client, body);
            }
            if (reply != null && ack.isAckRequested()) ack.sendAckData(reply.toMap());
        };
    }

    private static JSONObject denied() {
        return new JSONObject().put("success", false).put("error", "Not allowed");
    }

    /** The socket's user when the event's session is that user's chat session; payload defaults to {}. */
    private static State.User verified(State state, LiveLink live, SocketIOClient client, JSONObject data) {
        State.User user = live.user(client);
        State.Session session = state.session(data.optString("session", null), "chat");
        if (user == null || session == null || !session.userId().equals(user.id)) return null;
        if (data.optJSONObject("payload") == null) data.put("payload", new JSONObject());
        return user;
    }

    /** A verified admin-flagged user: emergency administration. */
    private static State.User admin(State state, LiveLink live, SocketIOClient client, JSONObject data) {
        State.User user = verified(state, live, client, data);
        return user != null && user.admin ? user : null;
    }

    private static Broadcast broadcast(State.User user, JSONObject data) {
        long id = data.optJSONObject("payload").optLong("broadcast_id", -1);
        return broadcasts.stream().filter(b -> b.id == id && b.org.equals(user.organization)).findFirst().orElse(null);
    }

    private static JSONObject row(Broadcast b) {
        return new JSONObject().put("id", b.id).put("org_code", b.org).put("title", b.title).put("message", b.message)
            .put("sender_name", b.senderName == null ? "" : b.senderName);
    }

    private static void push(SocketIOServer server, Broadcast b, String event) {
        server.getRoomOperations("org:" + b.org).sendEvent(event, new JSONObject().put("org_code", b.org).put("id", b.id).toMap());
    }
}
