package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storefronts: a store's storefront directory (storefront/list), a storefront's latest
 * report and its history (storefrontReport/latest, storefrontReport/history), and the edit locks
 * over the socket (storefront:getLocks, storefront:lock, storefront:unlock, broadcasting
 * storefront:locked / storefront:unlocked to the organization). Seed: the top-level "storefronts"
 * key, {org_code: {store_code: [directory rows, each with its reports]}}. The writes (save, delete,
 * sync, export, photo upload) are refused by the app itself outside its loopback fixture, so none
 * of them reaches this server.
 */
final class StorefrontRoutes {
    private StorefrontRoutes() {
    }

    /** A held edit lock: who holds it, on which socket. */
    record Lock(String org, String store, String storefront, String userId, String userName, SocketIOClient client) {
        JSONObject toJson() {
            return new JSONObject().put("storefrontId", storefront).put("storeCode", store)
                .put("userId", userId).put("userName", userName).put("org_code", org);
        }
    }

    /** Locks by org|store|storefront. */
    private static final Map<String, Lock> LOCKS = new LinkedHashMap<>();

    /**
     * GET /uploads/storefront_photos/{name}.jpg: a report's photo as the seed names it, drawn as a
     * label of its name in a Code 128 barcode; null for other paths.
     */
    static io.netty.handler.codec.http.FullHttpResponse http(Api.Request req) {
        if (!req.path().matches("/uploads/storefront_photos/[A-Za-z0-9_-]+\\.jpg")) return null;
        String name = req.path().substring("/uploads/storefront_photos/".length(), req.path().length() - ".jpg".length());
        // Any name that fits the pattern gets a drawn label of that name, with no check that the
        // seed or any upload holds such a photo, unlike a real upload folder, where a file that
        // was never stored is not found.
        return ArchiveRoutes.png(ArchiveRoutes.label(name));
    }

    static JSONObject route(String route, Api.Request req, State state, Api api) {
        return switch (route) {
            case "storefront/list" -> list(req, state, api);
            case "storefrontReport/latest" -> report(req, state, api, false);
            case "storefrontReport/history" -> report(req, state, api, true);
            default -> null;
        };
    }

    /** The seeded directory rows of one store of the organization (an unknown store is a 404). */
    private static JSONArray rows(State state, State.User user, String store) {
        State.Organization org = state.organizations.get(user.organization);
        if (store == null || !org.stores.containsKey(store)) throw new Api.Failure(404, "Unknown store");
        JSONObject byOrg = state.seed.optJSONObject("storefronts");
        JSONObject byStore = byOrg == null ? null : byOrg.optJSONObject(org.code);
        JSONArray rows = byStore == null ? null : byStore.optJSONArray(store);
        return rows == null ? new JSONArray() : rows;
    }

    private static JSONObject list(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String store = req.param("store_code");
        JSONArray items = new JSONArray();
        for (Object value : rows(state, user, store)) {
            JSONObject row = (JSONObject) value;
            JSONObject item = new JSONObject()
                .put("id", row.getString("id"))
                .put("name", row.getString("name"))
                .put("store_code", store)
                .put("description", row.opt("description") == null ? JSONObject.NULL : row.get("description"))
                .put("revenue", row.opt("revenue") == null ? JSONObject.NULL : row.get("revenue"))
                .put("layout", row.opt("layout") == null ? JSONObject.NULL : row.get("layout"))
                .put("sort_order", row.optInt("sort_order"))
                .put("is_manual", row.optBoolean("is_manual") ? 1 : 0)
                .put("is_active", row.optBoolean("is_active", true) ? 1 : 0);
            // The summary columns come from the newest report.
            JSONObject latest = newest(row.optJSONArray("reports"));
            if (latest == null) {
                item.put("articles_total", 0).put("faces_total", 0).put("has_photo", 0)
                    .put("last_report_user", JSONObject.NULL).put("last_report_at", JSONObject.NULL);
            } else {
                JSONArray products = latest.optJSONArray("items");
                long faces = 0;
                for (int i = 0; products != null && i < products.length(); i++) faces += products.getJSONObject(i).optLong("faces", 1);
                JSONArray photos = latest.optJSONArray("photos");
                item.put("articles_total", products == null ? 0 : products.length()).put("faces_total", faces)
                    .put("has_photo", photos != null && !photos.isEmpty() ? 1 : 0)
                    .put("last_report_user", latest.optString("user_full_name"))
                    .put("last_report_at", latest.getString("created_at"));
            }
            items.put(item);
        }
        return new JSONObject().put("items", items).put("count", items.length());
    }

    private static JSONObject report(Api.Request req, State state, Api api, boolean history) {
        State.User user = api.actingUser(req);
        String store = req.param("store_code");
        String front = req.param("storefront_id");
        JSONObject row = null;
        for (Object value : rows(state, user, store)) {
            if (((JSONObject) value).getString("id").equals(front)) row = (JSONObject) value;
        }
        if (row == null) throw new Api.Failure(404, "Unknown storefront");
        JSONArray reports = row.optJSONArray("reports");
        if (!history) {
            JSONObject latest = newest(reports);
            return new JSONObject().put("report", latest == null ? JSONObject.NULL : wire(latest, store, front));
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; reports != null && i < reports.length(); i++) sorted.add(reports.getJSONObject(i));
        sorted.sort((a, b) -> b.getString("created_at").compareTo(a.getString("created_at")));
        JSONArray items = new JSONArray();
        for (JSONObject report : sorted.subList(0, Math.min(100, sorted.size()))) items.put(wire(report, store, front));
        return new JSONObject().put("items", items).put("count", items.length());
    }

    private static JSONObject newest(JSONArray reports) {
        JSONObject newest = null;
        for (int i = 0; reports != null && i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            if (newest == null || report.getString("created_at").compareTo(newest.getString("created_at")) > 0) newest = report;
        }
        return newest;
    }

    private static JSONObject wire(JSONObject report, String store, String front) {
        return new JSONObject(report.toString()).put("store_code", store).put("storefront_id", front)
            .put("updated_at", report.opt("updated_at") == null ? report.get("created_at") : report.get("updated_at"));
    }

    // ---- socket: edit locks -------------------------------------------------------------------

    /** An event answered with an ack object (null: no ack), under the state's lock. */
    interface Handler {
        JSONObject handle(SocketIOClient client, JSONObject data);
    }

    @SuppressWarnings("rawtypes")
    private static void on(SocketIOServer server, State state, String event, Handler handler) {
        server.addEventListener(event, Map.class, (SocketIOClient client, Map raw, AckRequest ack) -> {
            JSONObject reply;
            synchronized (state) {
                reply = handler.handle(client, raw == null ? new JSONObject() : new JSONObject(raw));
            }
            if (reply != null && ack.isAckRequested()) ack.sendAckData(reply.toMap());
        });
    }

    static void bind(SocketIOServer server, State state, LiveLink live) {
        on(server, state, "storefront:getLocks", (client, data) -> {
            State.User user = live.user(client);
            if (user == null) return new JSONObject().put("success", false).put("error", "Not authenticated");
            String store = data.optString("store_code", "");
            JSONArray locks = new JSONArray();
            for (Lock lock : LOCKS.values()) {
                if (lock.org().equals(user.organization) && lock.store().equals(store)) locks.put(lock.toJson());
            }
            return new JSONObject().put("success", true).put("org_code", user.organization).put("locks", locks);
        });
        on(server, state, "storefront:lock", (client, data) -> {
            State.User user = live.user(client);
            String store = data.optString("storeCode", "");
            String front = data.optString("storefrontId", "");
            if (user == null || store.isEmpty() || front.isEmpty()) return new JSONObject().put("success", false);
            String key = user.organization + "|" + store + "|" + front;
            Lock held = LOCKS.get(key);
            // Another user's lock stands; the same user may take it again from a new socket.
            if (held != null && !held.userId().equals(user.id)) {
                return new JSONObject().put("success", false).put("lockedBy", held.userName());
            }
            Lock lock = new Lock(user.organization, store, front, user.id, user.fullName, client);
            LOCKS.put(key, lock);
            server.getRoomOperations("org:" + user.organization).sendEvent("storefront:locked", lock.toJson().toMap());
            return new JSONObject().put("success", true);
        });
        on(server, state, "storefront:unlock", (client, data) -> {
            State.User user = live.user(client);
            if (user == null) return null;
            String key = user.organization + "|" + data.optString("storeCode", "") + "|" + data.optString("storefrontId", "");
            Lock held = LOCKS.get(key);
            if (held != null && held.userId().equals(user.id)) release(server, key);
            return null;
        });
        // A socket that goes away gives up the locks it held.
        server.addDisconnectListener(client -> {
            synchronized (state) {
                for (Iterator<Map.Entry<String, Lock>> it = new ArrayList<>(LOCKS.entrySet()).iterator(); it.hasNext(); ) {
                    Map.Entry<String, Lock> entry = it.next();
                    if (entry.getValue().client() == client) release(server, entry.getKey());
                }
            }
        });
    }

    private static void release(SocketIOServer server, String key) {
        Lock lock = LOCKS.remove(key);
        if (lock != null) server.getRoomOperations("org:" + lock.org()).sendEvent("storefront:unlocked", lock.toJson().toMap());
    }
}
