/*
 * Loads the seed JSON into in-memory organizations and users, plus a separate root user, after
 * shifting every yyyy-MM-dd text in it by the number of days between SEED_DAY and today, and stops
 * with an error on a repeated user id or username. issue() hands out tokens made of a kind prefix
 * and random hex; native tokens also carry Base64 claims before a dot. After each issue or revoke,
 * all sessions are rewritten to sessions.json through a temporary file. On start that file is read
 * back, skipping sessions whose user is no longer loaded. session() looks a token up after
 * trimming it and returns it only if its kind matches.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's data: organizations, their users, stores and products, the platform root
 * account, and the sessions handed out at sign-in. Everything but the sessions comes from the seed
 * file at start and lives in memory; sessions are also written to the state directory so that a
 * restarted server still knows the tokens the app holds.
 */
final class State {

    static final class Organization {
        final long id;
        final String code;
        String displayName;
        String dbName;
        boolean active;
        final Map<String, String> settings = new LinkedHashMap<>();
        boolean maintenanceActive;
        String maintenanceMessage = "";
        final Map<String, String> stores = new LinkedHashMap<>();
        final List<JSONObject> products = new ArrayList<>();
        final JSONObject rolePermissions = new JSONObject();

        Organization(long id, String code) {
            this.id = id;
            this.code = code;
        }

        JSONObject branding() {
            JSONObject branding = new JSONObject();
            settings.forEach((key, value) -> {
                if (key.startsWith("branding.")) branding.put(key, value);
            });
            return branding;
        }
    }

    static final class User {
        final String id;
        final String organization;
        String username;
        String password;
        String fullName;
        String email;
        String role;
        String storeCode;
        boolean active;
        boolean admin;
        String avatar;
        String appVersion;
        String lastSeenAt;
        final Map<String, String> pushTokens = new ConcurrentHashMap<>();
        final JSONObject fieldPermissions = new JSONObject();

        User(String id, String organization) {
            this.id = id;
            this.organization = organization;
        }
    }

    /** A token handed out at sign-in: "native" (culinary_session), "chat" (chat_session) or "platform". */
    record Session(String token, String kind, String userId, String organization, String issuedAt) {
        JSONObject toJson() {
            return new JSONObject().put("token", token).put("kind", kind).put("user_id", userId)
                .put("org_code", organization).put("issued_at", issuedAt);
        }
    }

    final Map<String, Organization> organizations = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    User root;
    /** The whole seed file, for the areas' own keys (notes, …). */
    final JSONObject seed;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Path sessionFile;
    private final SecureRandom random = new SecureRandom();

    /** The day the seed's dates are read as of (its latest day, 16 Dec, is the day before, so its times of day have passed);
     *  at start they move by as many days as today lies after it. */
    static final LocalDate SEED_DAY = LocalDate.of(2026, 12, 17);
    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /** Moves every date in the seed's texts by {@code days}, so the seeded reports stay as recent as they were written. */
    private static Object moved(Object value, long days) {
        if (value instanceof JSONObject object) {
            for (String key : object.keySet()) object.put(key, moved(object.get(key), days));
        } else if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) array.put(i, moved(array.get(i), days));
        } else if (value instanceof String text) {
            return DAY.matcher(text).replaceAll(day -> LocalDate.parse(day.group()).plusDays(days).toString());
        }
        return value;
    }

    State(Path seed, Path stateDir) throws IOException {
        this.sessionFile = stateDir.resolve("sessions.json");
        JSONObject data = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8));
        moved(data, ChronoUnit.DAYS.between(SEED_DAY, LocalDate.now(ZoneId.of("Europe/Moscow"))));
        this.seed = data;
        JSONObject platform = data.getJSONObject("platform_root");
        root = new User(platform.getString("id"), "root");
        root.username = platform.getString("username");
        root.password = platform.getString("password");
        root.fullName = platform.optString("fullName", root.username);
        root.role = "root";
        root.active = true;
        root.admin = true;
        JSONArray orgs = data.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) {
            JSONObject o = orgs.getJSONObject(i);
            Organization org = new Organization(o.getLong("id"), o.getString("code"));
            org.displayName = o.optString("display_name", org.code);
            org.dbName = o.optString("db_name", "org_" + org.code);
            org.active = o.optBoolean("is_active", true);
            JSONObject settings = o.optJSONObject("settings");
            if (settings != null) settings.keySet().forEach(key -> org.settings.put(key, String.valueOf(settings.get(key))));
            JSONObject maintenance = o.optJSONObject("maintenance");
            if (maintenance != null) {
                org.maintenanceActive = maintenance.optBoolean("active");
                org.maintenanceMessage = maintenance.optString("message", "");
            }
            JSONObject rolePermissions = o.optJSONObject("role_permissions");
            if (rolePermissions != null) rolePermissions.keySet().forEach(key -> org.rolePermissions.put(key, rolePermissions.get(key)));
            JSONArray stores = o.optJSONArray("stores");
            for (int s = 0; stores != null && s < stores.length(); s++) {
                JSONObject store = stores.getJSONObject(s);
                org.stores.put(store.getString("code"), store.optString("title", store.getString("code")));
            }
            JSONArray products = o.optJSONArray("products");
            for (int p = 0; products != null && p < products.length(); p++) org.products.add(products.getJSONObject(p));
            organizations.put(org.code, org);
            JSONArray list = o.optJSONArray("users");
            for (int u = 0; list != null && u < list.length(); u++) {
                JSONObject row = list.getJSONObject(u);
                User user = new User(row.getString("id"), org.code);
                user.username = row.getString("username");
                user.password = row.getString("password");
                user.fullName = row.optString("fullName", user.username);
                user.email = row.isNull("email") ? null : row.optString("email", null);
                user.role = row.getString("role");
                user.storeCode = row.isNull("storeCode") ? null : row.optString("storeCode", null);
                user.active = row.optBoolean("isActive", true);
                user.admin = row.optBoolean("isAdmin", false);
                user.avatar = row.isNull("avatar") ? null : row.optString("avatar", null);
                JSONObject fields = row.optJSONObject("fieldPermissions");
                if (fields != null) fields.keySet().forEach(key -> user.fieldPermissions.put(key, fields.get(key)));
                if (users.containsKey(user.id) || userByUsername(user.username) != null || user.id.equals(root.id)) {
                    throw new IllegalArgumentException("seed: repeated user id or username " + user.id + "/" + user.username);
                }
                users.put(user.id, user);
            }
        }
        if (Files.exists(sessionFile)) {
            JSONArray saved = new JSONArray(Files.readString(sessionFile, StandardCharsets.UTF_8));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject s = saved.getJSONObject(i);
                String userId = s.getString("user_id");
                // Sessions of users no longer in the seed are dropped.
                if (!users.containsKey(userId) && !userId.equals(root.id)) continue;
                sessions.put(s.getString("token"), new Session(s.getString("token"), s.getString("kind"),
                    userId, s.getString("org_code"), s.getString("issued_at")));
            }
        }
    }

    synchronized User userByUsername(String username) {
        for (User user : users.values()) if (user.username.equalsIgnoreCase(username)) return user;
        return null;
    }

    String storeName(User user) {
        Organization org = organizations.get(user.organization);
        return user.storeCode == null || org == null ? null : org.stores.get(user.storeCode);
    }

    Session issue(String kind, User user) {
        byte[] bytes = new byte[kind.equals("chat") ? 48 : 32];
        random.nextBytes(bytes);
        String token = (kind.equals("chat") ? "chs_" : kind.equals("platform") ? "pls_" : "nas_") + HexFormat.of().formatHex(bytes);
        // The culinary session is signed: its claims (id, role, org, exp in seconds) before the dot, as the app reads them.
        if (kind.equals("native")) token = java.util.Base64.getUrlEncoder().encodeToString(new JSONObject().put("id", user.id).put("role", user.role)
            .put("org", user.organization).put("exp", Instant.now().plusSeconds(30L * 86_400).getEpochSecond()).toString().getBytes(StandardCharsets.UTF_8)) + "." + token;
        Session session = new Session(token, kind, user.id, user.organization, Instant.now().toString());
        sessions.put(token, session);
        saveSessions();
        return session;
    }

    /** The session behind a token, if it is of the given kind and still valid. */
    Session session(String token, String kind) {
        if (token == null) return null;
        Session session = sessions.get(token.trim());
        return session != null && session.kind().equals(kind) ? session : null;
    }

    boolean hasSession(User user, String kind) {
        return sessions.values().stream().anyMatch(s -> s.userId().equals(user.id) && s.kind().equals(kind));
    }

    void revokeAll(User user) {
        sessions.values().removeIf(s -> s.userId().equals(user.id));
        saveSessions();
    }

    private synchronized void saveSessions() {
        JSONArray list = new JSONArray();
        sessions.values().forEach(s -> list.put(s.toJson()));
        try {
            Path temp = sessionFile.resolveSibling("sessions.json.tmp");
            Files.writeString(temp, list.toString(1), StandardCharsets.UTF_8);
            Files.move(temp, sessionFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("standin: could not save sessions: " + e);
        }
    }

    /** The profile fields the app's parseProfile reads, in both spellings it accepts. */
    JSONObject profile(User user) {
        boolean platformRoot = user == root;
        JSONObject json = new JSONObject()
            .put("id", user.id)
            .put("username", user.username)
            .put("fullName", user.fullName)
            .put("full_name", user.fullName)
            .put("role", user.role)
            .put("org_code", user.organization)
            .put("orgCode", user.organization)
            .put("storeCode", user.storeCode == null ? JSONObject.NULL : user.storeCode)
            .put("store_code", user.storeCode == null ? JSONObject.NULL : user.storeCode)
            .put("isActive", user.active)
            .put("is_active", user.active)
            .put("isAdmin", user.admin)
            .put("is_admin", user.admin)
            .put("isPlatformRoot", platformRoot)
            .put("avatar", user.avatar == null ? JSONObject.NULL : user.avatar);
        if (!platformRoot) {
            String storeName = storeName(user);
            json.put("storeName", storeName == null ? JSONObject.NULL : storeName)
                .put("store_name", storeName == null ? JSONObject.NULL : storeName)
                .put("email", user.email == null ? JSONObject.NULL : user.email);
        }
        return json;
    }
}
