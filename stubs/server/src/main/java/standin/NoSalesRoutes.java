package standin;

import com.corundumstudio.socketio.SocketIOServer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No-sales reports on the stand-in: the binary export sync/export&table=nosales (DCBF,
 * gzip-wrapped, as CatalogRoutes writes it), nosales/syncRecordChecked (GET: the record-scoped
 * capability, or one record by &id=; POST: checks and resets, each record's expected_version must
 * match, else 409), noSalesPhoto/upload (multipart record_id + photo), and the nosales:* socket
 * events: getLocks, lock and unlock answered, and nosales:updated, nosales:locked and
 * nosales:unlocked pushed to the organization. Rows start from seed.json's "nosales" lists, one
 * per organization; a store role (seller, warehouse) sees only its own store.
 */
final class NoSalesRoutes {

    private NoSalesRoutes() {
    }

    private static final List<String> COLUMNS = List.of("id", "product_id", "product_barcode", "product_name",
        "store_code", "showcase", "price_tag", "availability", "request_quantity", "request_status",
        "price_tag_type", "price_tag_qty", "exclude_until", "photo_url", "created_at", "checked_at", "user_id",
        "user_full_name", "picking_collected", "version", "is_synced", "org_code");
    /** The check fields a submit may change; a reset sends them all null. */
    private static final List<String> CHECK_FIELDS = List.of("showcase", "price_tag", "availability",
        "request_quantity", "request_status", "price_tag_type", "price_tag_qty", "exclude_until", "photo_url",
        "checked_at", "user_id", "user_full_name");
    private static final Set<String> STORE_ROLES = Set.of("seller", "warehouse");

    /** Rows by organization, then id; filled from the seed at first use. */
    private static final Map<String, Map<String, JSONObject>> ROWS = new LinkedHashMap<>();
    /** Locks by organization|store|product: {storeCode, productId, userId, userName}. */
    private static final Map<String, JSONObject> LOCKS = new LinkedHashMap<>();
    private static SocketIOServer sockets;

    static JSONObject route(String route, Api.Request req, State state, Api api) {
        return switch (route) {
            case "sync/export" -> "nosales".equals(req.param("table")) ? export(req, state, api) : null;
            case "nosales/syncRecordChecked" -> req.method().equals("POST") ? submit(req, state, api) : record(req, state, api);
            case "noSalesPhoto/upload" -> upload(req, state, api);
            default -> null;
        };
    }

    private static Map<String, JSONObject> rows(State state, String org) {
        return ROWS.computeIfAbsent(org, code -> {
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            JSONObject seeded = state.seed.optJSONObject("nosales");
            JSONArray list = seeded == null ? null : seeded.optJSONArray(code);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject row = new JSONObject(list.getJSONObject(i).toString());
                row.put("version", row.optLong("version", 1));
                rows.put(row.getString("id"), row);
            }
            return rows;
        });
    }

    private static boolean sees(State.User user, JSONObject row) {
        return !STORE_ROLES.contains(user.role) || row.getString("store_code").equals(user.storeCode);
    }

    private static JSONObject export(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JSONObject row : rows(state, user.organization).values()) {
            if (!sees(user, row)) continue;
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : COLUMNS) values.put(column, row.isNull(column) ? null : row.opt(column));
            values.put("is_synced", 1);
            values.put("org_code", user.organization);
            rows.add(values);
        }
        throw new CatalogRoutes.Binary(gzip(CatalogRoutes.dcbf(COLUMNS, rows)));
    }

    private static JSONObject visibleRow(State state, State.User user, String id) {
        JSONObject row = id == null ? null : rows(state, user.organization).get(id);
        if (row == null || !sees(user, row)) throw new Api.Failure(404, "Unknown no-sales record");
        return row;
    }

    private static JSONObject record(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String id = req.param("id");
        if (id == null) return new JSONObject().put("record_scoped", true);
        return new JSONObject(visibleRow(state, user, id).toString());
    }

    private static JSONObject submit(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        JSONArray records = req.json().optJSONArray("records");
        if (records == null || records.length() != 1) throw new Api.Failure(400, "One record is required");
        JSONObject record = records.getJSONObject(0);
        JSONObject row = visibleRow(state, user, record.optString("id", null));
        if (!row.getString("product_id").equals(record.optString("product_id"))
            || !row.getString("store_code").equals(record.optString("store_code"))) {
            throw new Api.Failure(409, "The record names another product or store");
        }
        if (record.has("expected_version") && !record.isNull("expected_version")
            && record.getLong("expected_version") != row.getLong("version")) {
            throw new Api.Failure(409, "The record was changed by someone else");
        }
        for (String field : CHECK_FIELDS) if (record.has(field)) row.put(field, record.get(field));
        if (!row.isNull("checked_at")) {
            row.put("user_id", user.id).put("user_full_name", user.fullName);
        }
        row.put("version", row.getLong("version") + 1);
        push(user.organization, "nosales:updated", new JSONObject().put("storeCode", row.getString("store_code"))
            .put("changed_store", row.getString("store_code")).put("id", row.getString("id")));
        return new JSONObject().put("synced_ids", new JSONArray().put(row.getString("id")));
    }

    /** Media the app uploaded, by path; the stand-in keeps them in memory. */
    static final Map<String, byte[]> PHOTOS = new LinkedHashMap<>();

    private static JSONObject upload(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        Map<String, byte[]> parts = multipart(req);
        byte[] id = parts.get("record_id");
        byte[] photo = parts.get("photo");
        if (id == null || photo == null || photo.length == 0) throw new Api.Failure(400, "record_id and photo are required");
        JSONObject row = visibleRow(state, user, new String(id, StandardCharsets.UTF_8).trim());
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
        String path = "/uploads/nosales_photos/" + row.getString("id").replaceAll("[^A-Za-z0-9_-]", "_") + "_" + stamp + ".jpg";
        PHOTOS.put(path, photo);
        return new JSONObject().put("photo_url", path);
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(Api.Request req) {
        String type = req.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Api.Failure(400, "A multipart body is required");
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String body = new String(req.body(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            int name = headers.indexOf("name=\"");
            if (name < 0) continue;
            String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(key, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // ---- socket events ------------------------------------------------------------------------

    static void bind(SocketIOServer server, State state, LiveLink link) {
        sockets = server;
        server.addEventListener("nosales:getLocks", Map.class, event(state, (client, data, ack) -> {
            State.User user = link.user(client);
            if (user == null) return new JSONObject().put("success", false).put("error", "Not authenticated");
            String store = data.optString("store_code", "");
            JSONArray locks = new JSONArray();
            LOCKS.forEach((key, lock) -> {
                if (key.startsWith(user.organization + "|" + store + "|")) locks.put(lock);
            });
            return new JSONObject().put("success", true).put("org_code", user.organization).put("locks", locks);
        }));
        server.addEventListener("nosales:lock", Map.class, event(state, (client, data, ack) -> {
            State.User user = link.user(client);
            if (user == null) return new JSONObject().put("success", false).put("error", "Not authenticated");
            String store = data.optString("storeCode", "");
            String product = data.optString("productId", "");
            String key = user.organization + "|" + store + "|" + product;
            JSONObject held = LOCKS.get(key);
            if (held != null && !held.getString("userId").equals(user.id)) {
                return new JSONObject().put("success", false).put("lockedBy", held.getString("userName"));
            }
            LOCKS.put(key, new JSONObject().put("storeCode", store).put("productId", product)
                .put("userId", user.id).put("userName", user.fullName));
            push(user.organization, "nosales:locked", new JSONObject().put("storeCode", store).put("productId", product)
                .put("userId", user.id).put("userName", user.fullName));
            return new JSONObject().put("success", true).put("lockedBy", user.fullName);
        }));
        server.addEventListener("nosales:unlock", Map.class, event(state, (client, data, ack) -> {
            State.User user = link.user(client);
            if (user == null) return new JSONObject().put("success", false).put("error", "Not authenticated");
            String store = data.optString("storeCode", "");
            String product = data.optString("productId", "");
            String key = user.organization + "|" + store + "|" + product;
            JSONObject held = LOCKS.get(key);
            if (held != null && held.getString("userId").equals(user.id)) {
                LOCKS.remove(key);
                push(user.organization, "nosales:unlocked", new JSONObject().put("storeCode", store).put("productId", product));
            }
            return new JSONObject().put("success", true);
        }));
    }

    private static byte[] gzip(byte[] data) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(out)) {
            zip.write(data);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A socket.io handler answering with an ack object, run under the state's lock. */
    @SuppressWarnings("rawtypes")
    private static com.corundumstudio.socketio.listener.DataListener<Map> event(State state, LiveLink.Handler handler) {
        return (client, data, ack) -> {
            JSONObject body = data == null ? new JSONObject() : new JSONObject(data);
            JSONObject reply;
            synchronized (state) {
                reply = handler.handle(client, body, ack);
            }
            if (reply != null && ack.isAckRequested()) ack.sendAckData(reply.toMap());
        };
    }

    private static void push(String org, String event, JSONObject payload) {
        if (sockets == null) return;
        sockets.getRoomOperations("org:" + org).sendEvent(event, payload.put("org_code", org).toMap());
    }
}
