package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Warehouse picking on the stand-in: warehouse/list (the stores and the items to collect,
 * with can_collect) and warehouse/save (mark an item collected or not: the version sent must be the
 * item's current one, else 409; the saved item comes back with the next version; an operation_id
 * already applied answers the item as it stands). Items start from seed.json's "warehouse" lists,
 * one per organization; a store role (seller, warehouse) sees only its own store.
 */
final class WarehouseRoutes {

    private WarehouseRoutes() {
    }

    private static final Set<String> STORE_ROLES = Set.of("seller", "warehouse");
    private static final Set<String> COLLECT_ROLES = Set.of("root", "director", "manager", "admin", "warehouse");

    /** Items by organization, then id; filled from the seed at first use. */
    private static final Map<String, Map<String, JSONObject>> ITEMS = new LinkedHashMap<>();
    /** The operation ids applied, by organization and item id. */
    private static final Map<String, String> APPLIED = new LinkedHashMap<>();

    static JSONObject route(String route, Api.Request req, State state, Api api) {
        if (!route.startsWith("warehouse/")) return null;
        return switch (route) {
            case "warehouse/list" -> list(req, state, api);
            case "warehouse/save" -> save(req, state, api);
            default -> null;
        };
    }

    private static Map<String, JSONObject> items(State state, String org) {
        return ITEMS.computeIfAbsent(org, code -> {
            Map<String, JSONObject> items = new LinkedHashMap<>();
            JSONObject seeded = state.seed.optJSONObject("warehouse");
            JSONArray list = seeded == null ? null : seeded.optJSONArray(code);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = new JSONObject(list.getJSONObject(i).toString());
                items.put(item.getString("id"), item);
            }
            return items;
        });
    }

    private static boolean sees(State.User user, JSONObject item) {
        return !STORE_ROLES.contains(user.role) || item.getString("store_code").equals(user.storeCode);
    }

    private static JSONObject list(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        State.Organization org = state.organizations.get(user.organization);
        JSONArray items = new JSONArray();
        Map<String, String> stores = new LinkedHashMap<>();
        if (STORE_ROLES.contains(user.role) && user.storeCode != null) {
            stores.put(user.storeCode, org.stores.getOrDefault(user.storeCode, user.storeCode));
        }
        for (JSONObject item : items(state, user.organization).values()) {
            if (!sees(user, item)) continue;
            items.put(item);
            String code = item.getString("store_code");
            stores.putIfAbsent(code, org.stores.getOrDefault(code, code));
        }
        JSONArray storeList = new JSONArray();
        stores.forEach((code, title) -> storeList.put(new JSONObject().put("code", code).put("title", title)));
        return new JSONObject().put("can_collect", COLLECT_ROLES.contains(user.role))
            .put("stores", storeList).put("items", items);
    }

    private static JSONObject save(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (!COLLECT_ROLES.contains(user.role)) throw new Api.Failure(403, "Collecting is not allowed");
        JSONObject body = req.json();
        JSONObject item = items(state, user.organization).get(body.optString("id"));
        if (item == null || !sees(user, item) || !item.getString("store_code").equals(body.optString("store_code"))) {
            throw new Api.Failure(404, "Unknown item");
        }
        String operation = body.optString("operation_id");
        String key = user.organization + "/" + item.getString("id");
        if (!operation.isEmpty() && operation.equals(APPLIED.get(key))) return item;
        if (body.optLong("version", -1) != item.getLong("version")) throw new Api.Failure(409, "The item changed meanwhile");
        item.put("collected", body.getBoolean("collected"))
            .put("version", item.getLong("version") + 1)
            .put("actor_name", user.fullName);
        APPLIED.put(key, operation);
        return item;
    }
}
