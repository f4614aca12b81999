package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import java.util.zip.GZIPOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics on the stand-in: the binary export sync/export&table=product_store_state
 * (DCBF rows, gzip, written by CatalogRoutes' writer; [&store_code=] narrows it to one store) and
 * sync/info with its row count. The rows are seed.json's "analytics".{org}.product_store_state:
 * {store_code, product_id, stock, sale_price, ssr, stock_days, last_receipt_price, report_2, ...};
 * a row with report_2 is a product whose stock must be recounted.
 * Clustering's socket events (cluster:get_product, get_subgroup_products, assign, ensure,
 * add_address, update_address, delete_address) work on the organization's products (with the
 * catalog seed's subgroup2/cluster laid over them) and on clusters and addresses kept in memory;
 * changes are told to the organization's room as cluster:updated / cluster:address_changed.
 */
final class AnalyticsRoutes {

    private AnalyticsRoutes() {
    }

    static JSONObject route(String route, Api.Request req, State state, Api api) {
        return switch (route) {
            case "sync/export" -> "product_store_state".equals(req.param("table")) ? export(req, state, api) : null;
            case "sync/info" -> new JSONObject().put("product_store_state",
                new JSONObject().put("count", rows(state, api.actingUser(req), null).size()));
            default -> null;
        };
    }

    private static JSONObject export(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String store = req.param("store_code");
        if (store != null && !state.organizations.get(user.organization).stores.containsKey(store)) {
            throw new Api.Failure(404, "Unknown store");
        }
        List<Map<String, Object>> rows = rows(state, user, store);
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : rows) row.keySet().forEach(key -> { if (!columns.contains(key)) columns.add(key); });
        throw new CatalogRoutes.Binary(gzip(CatalogRoutes.dcbf(columns, rows)));
    }

    private static List<Map<String, Object>> rows(State state, State.User user, String onlyStore) {
        JSONObject byOrg = state.seed.optJSONObject("analytics");
        JSONObject seeded = byOrg == null ? null : byOrg.optJSONObject(user.organization);
        JSONArray list = seeded == null ? null : seeded.optJSONArray("product_store_state");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            if (onlyStore != null && !onlyStore.equals(row.optString("store_code"))) continue;
            rows.add(new LinkedHashMap<>(row.toMap()));
        }
        return rows;
    }

    interface Handler {
        JSONObject handle(SocketIOClient client, JSONObject data);
    }

    /** Clusters by organization and name ("subgroup-value"), and their addresses, in memory. */
    private static final Map<String, Long> CLUSTERS = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> ADDRESSES = new LinkedHashMap<>();
    /** Cluster values assigned by organization|product. */
    private static final Map<String, String> ASSIGNED = new LinkedHashMap<>();
    private static long nextId = 1;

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

    private static JSONObject ok(State.User user) {
        return new JSONObject().put("success", true).put("org_code", user.organization);
    }

    private static JSONObject failed() {
        return new JSONObject().put("success", false);
    }

    /** The organization's product with the catalog seed's fields and its assigned cluster. */
    private static JSONObject product(State state, String org, String id) {
        JSONObject found = null;
        for (JSONObject product : state.organizations.get(org).products) if (product.optString("id").equals(id)) found = new JSONObject(product.toMap());
        JSONObject catalog = state.seed.optJSONObject("catalog");
        JSONArray extra = catalog == null ? null : catalog.optJSONObject(org, new JSONObject()).optJSONArray("products");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            JSONObject over = extra.getJSONObject(i);
            if (!over.optString("id").equals(id)) continue;
            if (found == null) found = new JSONObject();
            for (String key : over.keySet()) found.put(key, over.get(key));
        }
        if (found == null || !found.has("name")) return null;
        String cluster = ASSIGNED.getOrDefault(org + "|" + id, found.optString("cluster", ""));
        JSONObject row = new JSONObject().put("id", id).put("name", found.getString("name"))
            .put("subgroup2", found.optString("subgroup2", "")).put("cluster", cluster).put("price", found.optDouble("price", 0));
        Long clusterId = CLUSTERS.get(org + "|" + found.optString("subgroup2", "") + "-" + cluster);
        if (clusterId != null) row.put("clusterId", clusterId);
        return row;
    }

    private static List<JSONObject> products(State state, String org) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject product : state.organizations.get(org).products) {
            JSONObject row = product(state, org, product.getString("id"));
            if (row != null) rows.add(row);
        }
        return rows;
    }

    static void bind(SocketIOServer server, State state, LiveLink live) {
        // The seed's cluster addresses (analytics.{org}.cluster_addresses): a product's assigned value, its cluster's address and photos.
        JSONObject analytics = state.seed.optJSONObject("analytics", new JSONObject());
        for (String org : analytics.keySet()) {
            JSONArray seeded = analytics.optJSONObject(org) == null ? null : analytics.getJSONObject(org).optJSONArray("cluster_addresses");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject address = new JSONObject(seeded.getJSONObject(i).toMap());
                String product = (String) address.remove("product_id"), value = (String) address.remove("cluster");
                ASSIGNED.put(org + "|" + product, value);
                String name = org + "|" + product(state, org, product).getString("subgroup2") + "-" + value;
                address.put("cluster_id", CLUSTERS.computeIfAbsent(name, key -> nextId++)).put("id", nextId++);
                ADDRESSES.put(address.getLong("id"), address);
            }
        }
        on(server, state, "cluster:get_product", (client, data) -> {
            State.User user = live.user(client);
            if (user == null) return failed();
            JSONObject product = product(state, user.organization, data.optString("productId"));
            if (product == null) return failed();
            String store = data.optString("storeCode");
            JSONArray addresses = new JSONArray();
            long cluster = product.optLong("clusterId", 0);
            for (JSONObject address : ADDRESSES.values()) {
                if (address.getLong("cluster_id") == cluster && address.getString("store_code").equals(store)) addresses.put(address);
            }
            return ok(user).put("product", product).put("addresses", addresses);
        });
        on(server, state, "cluster:get_subgroup_products", (client, data) -> {
            State.User user = live.user(client);
            if (user == null) return failed();
            JSONArray rows = new JSONArray();
            for (JSONObject product : products(state, user.organization)) {
                if (product.optString("subgroup2").equals(data.optString("subgroup2"))) rows.put(product);
            }
            return ok(user).put("products", rows);
        });
        on(server, state, "cluster:assign", (client, data) -> {
            State.User user = live.user(client);
            String id = data.optString("productId");
            if (user == null || product(state, user.organization, id) == null) return failed();
            ASSIGNED.put(user.organization + "|" + id, data.optString("clusterValue"));
            server.getRoomOperations("org:" + user.organization).sendEvent("cluster:updated",
                new JSONObject().put("productId", id).put("org_code", user.organization).toMap());
            return ok(user).put("clusterName", data.optString("clusterValue"));
        });
        on(server, state, "cluster:ensure", (client, data) -> {
            State.User user = live.user(client);
            String name = data.optString("name");
            if (user == null || name.isEmpty()) return failed();
            long id = CLUSTERS.computeIfAbsent(user.organization + "|" + name, key -> nextId++);
            return ok(user).put("cluster", new JSONObject().put("id", id).put("name", name));
        });
        on(server, state, "cluster:add_address", (client, data) -> {
            State.User user = live.user(client);
            String text = data.optString("address").trim();
            if (user == null || text.isEmpty() || !CLUSTERS.containsValue(data.optLong("clusterId"))) return failed();
            JSONObject address = new JSONObject().put("id", nextId++).put("cluster_id", data.getLong("clusterId"))
                .put("store_code", data.optString("storeCode")).put("address", text);
            ADDRESSES.put(address.getLong("id"), address);
            changed(server, user, address);
            return ok(user).put("address", address);
        });
        on(server, state, "cluster:update_address", (client, data) -> {
            State.User user = live.user(client);
            JSONObject address = ADDRESSES.get(data.optLong("addressId"));
            if (user == null || address == null) return failed();
            if (data.has("address")) address.put("address", data.getString("address").trim());
            if (data.has("faces")) address.put("faces", data.getInt("faces"));
            if (data.has("sizeCm")) address.put("size_cm", data.getInt("sizeCm"));
            changed(server, user, address);
            return ok(user).put("address", address);
        });
        on(server, state, "cluster:delete_address", (client, data) -> {
            State.User user = live.user(client);
            JSONObject address = ADDRESSES.remove(data.optLong("addressId"));
            if (user == null || address == null) return failed();
            changed(server, user, address);
            return ok(user);
        });
    }

    /** GET /uploads/clusters/{name}.png: a cluster address's photo, a label of its name as the archive draws its photos; null for other paths. */
    static io.netty.handler.codec.http.FullHttpResponse http(Api.Request req) {
        String path = req.path();
        if (!path.startsWith("/uploads/clusters/") || !path.endsWith(".png")) return null;
        return ArchiveRoutes.png(ArchiveRoutes.label(path.substring("/uploads/clusters/".length(), path.length() - ".png".length())));
    }

    private static void changed(SocketIOServer server, State.User user, JSONObject address) {
        server.getRoomOperations("org:" + user.organization).sendEvent("cluster:address_changed",
            new JSONObject().put("storeCode", address.getString("store_code")).put("org_code", user.organization).toMap());
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
