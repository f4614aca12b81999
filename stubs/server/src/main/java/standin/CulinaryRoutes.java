package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Culinary control on the stand-in: culinary/dailyReport&report_date=, the organization
 * root's report of one day, worked out from seed.json's "culinary" data of the organization:
 * {shipments: [{date, slot, store_code, product_id, quantity_kg}] (the kitchen's decisions per
 * shipment slot), preorders: [{date, slot, store_code, product_id, quantity_kg, state}], checks:
 * [{date, slot, store_code, product_id, stock}] (the recorded control points), assortment: [product
 * ids under control]}. culinary/kitchen&target_date= is the kitchen's production plan of that day
 * made from the same shipments and preorders, and with &control_slot=&history_product= the order
 * history of one dish: the "history" [{changed_at, actor_name, previous_kg, quantity_kg, reason}]
 * of its shipment rows. culinary/kitchenWeights holds the kitchen's weight proposals
 * ("weight_changes" [{id, target_date, control_slot, product_id, previous_kg, proposed_kg, status,
 * created_by, created_at, decided_by, decided_at}], answered with proposer_name and decider_name): GET counts the pending ones (the Home badge),
 * with &target_date= lists a day's, POST proposes, approves or rejects one (chef roles); an approved
 * weight is the dish's planned weight. culinary/shipments (GET) is today's shipment lock per period
 * for the Home badge: the decided kilograms and the lock at the period's time.
 * culinary/sync&report_date=[&store_code=] is the day overview: per store the checked control points
 * of each checkpoint out of the dishes under control, and for one store its dishes (with each
 * checkpoint's latest stock of an earlier day, "stock_history") and records.
 */
final class CulinaryRoutes {

    private CulinaryRoutes() {
    }

    /** Shipment periods and their times, as the app's kitchen periods. */
    private static final Map<String, String> PERIODS = new LinkedHashMap<>();
    static {
        PERIODS.put("morning", "09:00");
        PERIODS.put("afternoon", "14:00");
    }
    /** Control points and their times, as the app's culinary slots. */
    private static final String[][] CHECKPOINTS = {
        {"morning", "09:00"}, {"noon", "12:00"}, {"afternoon", "14:00"}, {"evening", "17:00"}, {"late", "20:00"},
    };

    static JSONObject route(String route, Api.Request req, State state, Api api) {
        return switch (route) {
            case "culinary/sync" -> req.param("by_dish") == null ? overview(req, state, api) : dishOverview(req, state, api);
            case "culinary/history" -> history(req, state, api);
            case "culinary/dailyReport" -> dailyReport(req, state, api);
            case "culinary/settings" -> settings(req, state, api);
            case "culinary/access" -> access(req, state, api);
            case "culinary/assortment" -> assortment(req, state, api);
            case "culinary/kitchen" -> req.param("history_product") == null ? kitchenPlan(req, state, api) : orderHistory(req, state, api);
            case "culinary/kitchenWeights" -> kitchenWeights(req, state, api);
            case "culinary/reminders" -> reminders(req, state, api);
            case "culinary/shipments" -> req.method().equals("GET") ? shipmentLocks(req, state, api) : changeShipment(req, state, api);
            case "culinary/save" -> save(req, state, api);
            case "culinary/photo" -> photo(req, state, api);
            case "culinary/preorders" -> preorders(req, state, api);
            case "culinary/meanAdjustments" -> meanAdjustments(req, state, api);
            default -> null;
        };
    }

    /**
     * GET /uploads/culinary/{org}/…webp: a photo the app uploaded (culinary/photo), else one that a
     * seeded check of that organization names: a plain picture of the dish's barcode (zxing), so a
     * crop scan of it finds the dish; null for other paths.
     */
    static io.netty.handler.codec.http.FullHttpResponse http(Api.Request req, State state) {
        if (!req.path().startsWith("/uploads/culinary/")) return null;
        byte[] body = NoSalesRoutes.PHOTOS.get(req.path());
        if (body == null) {
            String org = req.path().substring("/uploads/culinary/".length()).split("/")[0];
            String barcode = null;
            synchronized (state) {
                JSONArray checks = list(state, org, "checks");
                for (int i = 0; i < checks.length() && barcode == null; i++) {
                    JSONObject check = checks.getJSONObject(i);
                    if (!req.path().equals(check.optString("photo_url"))) continue;
                    barcode = check.getString("product_id");
                    State.Organization organization = state.organizations.get(org);
                    for (JSONObject product : organization == null ? List.<JSONObject>of() : organization.products) {
                        if (barcode.equals(product.optString("id")) && product.has("barcode")) barcode = product.getString("barcode");
                    }
                }
            }
            if (barcode == null) throw new Api.Failure(404, "No such photo");
            body = ArchiveRoutes.label(barcode);
        }
        return ArchiveRoutes.png(body);
    }

    private static JSONArray list(State state, String org, String key) {
        JSONObject byOrg = state.seed.optJSONObject("culinary");
        JSONObject data = byOrg == null ? null : byOrg.optJSONObject(org);
        JSONArray list = data == null ? null : data.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    private static String kg(BigDecimal value) {
        return value.setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    /** Per period: the shipment decisions, the preorders and how much of them the shipments cover. */
    private static JSONObject dailyReport(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (!user.role.equals("root")) throw new Api.Failure(403, "The daily report is for the organization root");
        String day = day(req, "report_date");
        State.Organization org = state.organizations.get(user.organization);

        // Shipped and requested kilograms per period, then per store|product.
        Map<String, Map<String, BigDecimal>> shipped = new LinkedHashMap<>();
        Map<String, Map<String, BigDecimal>> requested = new LinkedHashMap<>();
        JSONObject periods = new JSONObject();
        for (var period : PERIODS.entrySet()) {
            shipped.put(period.getKey(), new LinkedHashMap<>());
            requested.put(period.getKey(), new LinkedHashMap<>());
        }
        Map<String, int[]> counts = new LinkedHashMap<>();
        PERIODS.keySet().forEach(slot -> counts.put(slot, new int[3]));
        JSONArray shipments = list(state, user.organization, "shipments");
        for (int i = 0; i < shipments.length(); i++) {
            JSONObject row = shipments.getJSONObject(i);
            if (!day.equals(row.optString("date")) || !PERIODS.containsKey(row.optString("slot"))) continue;
            BigDecimal quantity = new BigDecimal(row.optString("quantity_kg", "0"));
            int[] count = counts.get(row.getString("slot"));
            count[0]++;
            if (quantity.signum() > 0) count[1]++;
            shipped.get(row.getString("slot")).merge(row.getString("store_code") + "|" + row.getString("product_id"), quantity, BigDecimal::add);
        }
        JSONArray preorders = list(state, user.organization, "preorders");
        for (int i = 0; i < preorders.length(); i++) {
            JSONObject row = preorders.getJSONObject(i);
            if (!day.equals(row.optString("date")) || !PERIODS.containsKey(row.optString("slot"))) continue;
            if ("cancelled".equals(row.optString("state"))) continue;
            counts.get(row.getString("slot"))[2]++;
            requested.get(row.getString("slot")).merge(row.getString("store_code") + "|" + row.getString("product_id"),
                new BigDecimal(row.optString("quantity_kg", "0")), BigDecimal::add);
        }

        // A preorder without a shipment decision is pending; with one, what it does not cover is an exception.
        JSONArray exceptions = new JSONArray();
        for (var period : PERIODS.entrySet()) {
            String slot = period.getKey();
            BigDecimal shipmentKg = BigDecimal.ZERO, requestedKg = BigDecimal.ZERO, coveredKg = BigDecimal.ZERO,
                pendingKg = BigDecimal.ZERO, exceptionKg = BigDecimal.ZERO;
            for (BigDecimal value : shipped.get(slot).values()) shipmentKg = shipmentKg.add(value);
            for (var entry : requested.get(slot).entrySet()) {
                BigDecimal want = entry.getValue();
                BigDecimal got = shipped.get(slot).get(entry.getKey());
                requestedKg = requestedKg.add(want);
                BigDecimal uncovered;
                if (got == null) {
                    pendingKg = pendingKg.add(want);
                    uncovered = want;
                } else {
                    BigDecimal covered = got.min(want);
                    coveredKg = coveredKg.add(covered);
                    uncovered = want.subtract(covered);
                    exceptionKg = exceptionKg.add(uncovered);
                }
                if (uncovered.signum() > 0) {
                    String[] key = entry.getKey().split("\\|", 2);
                    exceptions.put(new JSONObject().put("slot", slot)
                        .put("store", org.stores.getOrDefault(key[0], key[0]))
                        .put("dish", productName(org, key[1]))
                        .put("uncovered_kg", kg(uncovered))
                        .put("pending", got == null));
                }
            }
            int[] count = counts.get(slot);
            periods.put(slot, new JSONObject().put("time", period.getValue())
                .put("decisions", count[0]).put("shipments", count[1]).put("shipment_kg", kg(shipmentKg))
                .put("preorders", count[2]).put("requested_kg", kg(requestedKg)).put("covered_kg", kg(coveredKg))
                .put("pending_kg", kg(pendingKg)).put("exception_kg", kg(exceptionKg)));
        }

        // Recorded control points per checkpoint time, out of one per store and dish of the assortment.
        JSONArray checks = list(state, user.organization, "checks");
        JSONArray observations = new JSONArray();
        for (String[] checkpoint : CHECKPOINTS) {
            int recorded = 0, zeros = 0;
            for (int i = 0; i < checks.length(); i++) {
                JSONObject row = checks.getJSONObject(i);
                if (!day.equals(row.optString("date")) || !checkpoint[0].equals(row.optString("slot"))) continue;
                recorded++;
                if (row.has("stock") && row.optDouble("stock", -1) == 0) zeros++;
            }
            observations.put(new JSONObject().put("time", checkpoint[1]).put("recorded", recorded).put("zeros", zeros));
        }
        int expected = org.stores.size() * list(state, user.organization, "assortment").length();
        return new JSONObject().put("report_date", day).put("org_code", org.code).put("periods", periods)
            .put("exceptions", exceptions).put("observations", observations).put("expected", expected);
    }

    private static String day(Api.Request req, String name) {
        String day = req.param(name);
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Api.Failure(400, name + " is required");
        return day;
    }

    /** Per period: each dish's total and its shipments per store, and the day's preorders. */
    private static JSONObject kitchenPlan(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String day = day(req, "target_date");
        State.Organization org = state.organizations.get(user.organization);
        JSONArray shipments = list(state, user.organization, "shipments");
        JSONArray preorders = list(state, user.organization, "preorders");
        JSONObject periods = new JSONObject();
        for (var period : PERIODS.entrySet()) {
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            for (int i = 0; i < shipments.length(); i++) {
                JSONObject shipment = shipments.getJSONObject(i);
                if (!day.equals(shipment.optString("date")) || !period.getKey().equals(shipment.optString("slot"))) continue;
                String product = shipment.getString("product_id");
                JSONObject row = rows.computeIfAbsent(product, id -> new JSONObject().put("product_id", id)
                    .put("product_name", productName(org, id)).put("quantity_kg", "0").put("shipments", new JSONArray()));
                BigDecimal quantity = new BigDecimal(shipment.optString("quantity_kg", "0"));
                row.put("quantity_kg", kg(new BigDecimal(row.getString("quantity_kg")).add(quantity)));
                String store = shipment.getString("store_code");
                row.getJSONArray("shipments").put(new JSONObject().put("store_code", store)
                    .put("store_name", org.stores.getOrDefault(store, store)).put("quantity_kg", kg(quantity))
                    .put("history", shipment.optJSONArray("history") == null ? new JSONArray() : shipment.getJSONArray("history")));
                // A revision with a previous weight is a change of the day's order.
                JSONArray history = shipment.optJSONArray("history");
                for (int h = 0; history != null && h < history.length(); h++) if (history.getJSONObject(h).has("previous_kg")) row.put("order_history_changed", true);
            }
            JSONArray orders = new JSONArray();
            for (int i = 0; i < preorders.length(); i++) {
                JSONObject order = preorders.getJSONObject(i);
                if (!day.equals(order.optString("date")) || !period.getKey().equals(order.optString("slot"))) continue;
                if ("cancelled".equals(order.optString("state"))) continue;
                orders.put(new JSONObject().put("product_id", order.getString("product_id"))
                    .put("product_name", productName(org, order.getString("product_id")))
                    .put("store_code", order.getString("store_code")).put("quantity_kg", order.getString("quantity_kg"))
                    .put("note", order.optString("note", null)));
            }
            // A pending proposal shows on its dish; an approved one is the dish's planned weight.
            for (JSONObject row : rows.values()) {
                String product = row.getString("product_id");
                row.put("weight_base_kg", row.getString("quantity_kg"));
                JSONObject pending = weightChange(state, user.organization, day, period.getKey(), product, "pending");
                if (pending != null) row.put("weight_change", pending);
                JSONObject approved = weightChange(state, user.organization, day, period.getKey(), product, "approved");
                if (approved != null) row.put("quantity_kg", approved.getString("proposed_kg")).put("approved_weight_change", approved);
            }
            periods.put(period.getKey(), new JSONObject().put("time", period.getValue()).put("ready", !rows.isEmpty())
                .put("rows", new JSONArray(rows.values())).put("preorders", orders));
        }
        return new JSONObject().put("target_date", day).put("org_code", org.code).put("periods", periods)
            .put("weight_changes", true).put("can_manage_weight", CHEF_ROLES.contains(user.role));
    }

    /** The revisions of one dish's shipments in one period, oldest first. */
    private static JSONObject orderHistory(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String day = day(req, "target_date");
        String slot = req.param("control_slot");
        if (!PERIODS.containsKey(slot)) throw new Api.Failure(400, "control_slot is required");
        String product = req.param("history_product");
        JSONArray shipments = list(state, user.organization, "shipments");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < shipments.length(); i++) {
            JSONObject shipment = shipments.getJSONObject(i);
            if (!day.equals(shipment.optString("date")) || !slot.equals(shipment.optString("slot"))
                || !product.equals(shipment.optString("product_id"))) continue;
            JSONArray history = shipment.optJSONArray("history");
            for (int h = 0; history != null && h < history.length(); h++) {
                JSONObject change = history.getJSONObject(h);
                BigDecimal previous = change.has("previous_kg") ? new BigDecimal(change.getString("previous_kg")) : BigDecimal.ZERO;
                BigDecimal quantity = new BigDecimal(change.getString("quantity_kg"));
                rows.put(new JSONObject(change.toString()).put("product_id", product).put("delta_kg", kg(quantity.subtract(previous))));
            }
        }
        return new JSONObject().put("target_date", day).put("org_code", user.organization).put("control_slot", slot).put("rows", rows);
    }

    private static final java.util.Set<String> CHEF_ROLES = java.util.Set.of("root", "systemAnalyst", "chef", "sousChef");

    /** The latest weight change of a dish in a period of a day with the given status, or null. */
    private static JSONObject weightChange(State state, String org, String day, String slot, String product, String status) {
        JSONArray changes = list(state, org, "weight_changes");
        JSONObject found = null;
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            if (day.equals(change.optString("target_date")) && slot.equals(change.optString("control_slot"))
                && product.equals(change.optString("product_id")) && status.equals(change.optString("status"))) found = change;
        }
        return found;
    }

    private static JSONObject kitchenWeights(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        State.Organization org = state.organizations.get(user.organization);
        JSONObject byOrg = state.seed.optJSONObject("culinary");
        JSONObject data = byOrg == null ? null : byOrg.optJSONObject(user.organization);
        if (data != null && !data.has("weight_changes")) data.put("weight_changes", new JSONArray());
        JSONArray changes = list(state, user.organization, "weight_changes");
        if (req.method().equals("GET")) {
            if (req.param("target_date") == null) {
                int pending = 0;
                for (int i = 0; i < changes.length(); i++) {
                    if ("pending".equals(changes.getJSONObject(i).optString("status"))) pending++;
                }
                return new JSONObject().put("pending_count", pending).put("org_code", org.code);
            }
            String day = day(req, "target_date");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                if (day.equals(change.optString("target_date"))) rows.put(withName(org, change));
            }
            return new JSONObject().put("target_date", day).put("org_code", org.code).put("rows", rows);
        }
        if (!CHEF_ROLES.contains(user.role)) throw new Api.Failure(403, "Weight changes are for the kitchen's roles");
        if (data == null) throw new Api.Failure(403, "No kitchen in this organization");
        JSONObject body = req.json();
        String id = body.optString("id");
        String day = body.optString("target_date");
        String slot = body.optString("control_slot");
        String product = body.optString("product_id");
        if (!id.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}") || !day.matches("\\d{4}-\\d{2}-\\d{2}")
            || !PERIODS.containsKey(slot) || product.isEmpty()) throw new Api.Failure(400, "Invalid weight change");
        String now = java.time.Instant.now().toString();
        String name = user.fullName == null ? user.username : user.fullName;
        switch (body.optString("action")) {
            case "propose" -> {
                for (int i = 0; i < changes.length(); i++) {
                    if (id.equals(changes.getJSONObject(i).optString("id"))) return withName(org, changes.getJSONObject(i));
                }
                if (weightChange(state, user.organization, day, slot, product, "pending") != null) throw new Api.Failure(409, "A proposal is already pending");
                JSONObject change = new JSONObject().put("id", id).put("target_date", day).put("control_slot", slot)
                    .put("product_id", product).put("previous_kg", body.getString("previous_kg"))
                    .put("proposed_kg", body.getString("proposed_kg")).put("status", "pending")
                    .put("created_by", name).put("created_at", now);
                changes.put(change);
                return withName(org, change);
            }
            case "approve", "reject" -> {
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    if (!id.equals(change.optString("id"))) continue;
                    if (change.optString("status").equals("pending")) {
                        change.put("status", body.optString("action").equals("approve") ? "approved" : "rejected")
                            .put("decided_by", name).put("decided_at", now);
                    }
                    return withName(org, change);
                }
                throw new Api.Failure(404, "No such weight change");
            }
            default -> throw new Api.Failure(400, "Unknown action");
        }
    }

    private static JSONObject withName(State.Organization org, JSONObject change) {
        // The app reads who proposed and who decided as proposer_name / decider_name.
        return new JSONObject(change.toString()).put("product_name", productName(org, change.getString("product_id")))
            .put("proposer_name", change.optString("created_by", null)).put("decider_name", change.optString("decided_by", null));
    }

    /** Today's (Moscow) decided shipments per period and their lock at the period's time. */
    private static JSONObject shipmentLocks(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String today = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Moscow")).toString();
        JSONArray shipments = list(state, user.organization, "shipments");
        JSONObject periods = new JSONObject();
        for (var period : PERIODS.entrySet()) {
            BigDecimal total = null;
            for (int i = 0; i < shipments.length(); i++) {
                JSONObject shipment = shipments.getJSONObject(i);
                if (!today.equals(shipment.optString("date")) || !period.getKey().equals(shipment.optString("slot"))) continue;
                total = (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(shipment.optString("quantity_kg", "0")));
            }
            JSONObject row = new JSONObject().put("time", period.getValue()).put("lock_at", today + " " + period.getValue() + ":00");
            if (total != null) row.put("quantity_kg", kg(total));
            periods.put(period.getKey(), row);
        }
        return new JSONObject().put("target_date", today).put("org_code", user.organization).put("periods", periods);
    }

    /** Store roles see only their own store. */
    private static final java.util.Set<String> STORE_ROLES = java.util.Set.of("seller", "warehouse");

    private static JSONObject overview(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        State.Organization org = state.organizations.get(user.organization);
        String day = day(req, "report_date");
        String store = req.param("store_code");
        boolean ownStoreOnly = STORE_ROLES.contains(user.role);
        if (store != null && !org.stores.containsKey(store)) throw new Api.Failure(404, "Unknown store");
        if (ownStoreOnly && (store == null || !store.equals(user.storeCode))) throw new Api.Failure(403, "Another store");
        JSONArray assortment = list(state, user.organization, "assortment");
        JSONArray checks = list(state, user.organization, "checks");
        JSONArray stores = new JSONArray();
        for (var entry : org.stores.entrySet()) {
            if (store != null && !store.equals(entry.getKey())) continue;
            JSONObject row = new JSONObject().put("code", entry.getKey()).put("title", entry.getValue())
                .put("total_count", assortment.length()).put("mean_rule_count", 0);
            for (String[] checkpoint : CHECKPOINTS) {
                int checked = 0, zero = 0;
                for (int i = 0; i < checks.length(); i++) {
                    JSONObject check = checks.getJSONObject(i);
                    if (!day.equals(check.optString("date")) || !entry.getKey().equals(check.optString("store_code"))
                        || !checkpoint[0].equals(check.optString("slot"))) continue;
                    checked++;
                    if (check.has("stock") && check.optDouble("stock", -1) == 0) zero++;
                }
                row.put(checkpoint[0] + "_checked", checked).put(checkpoint[0] + "_zero", zero);
            }
            stores.put(row);
        }
        JSONArray catalog = new JSONArray();
        JSONArray records = new JSONArray();
        if (store != null) {
            for (int i = 0; i < assortment.length(); i++) {
                String id = assortment.getString(i);
                JSONObject dish = new JSONObject().put("product_id", id).put("product_name", productName(org, id));
                // The kitchen's shipment of the noon (morning period) and evening (afternoon period) checkpoints.
                JSONObject badges = new JSONObject();
                JSONArray shipments = list(state, user.organization, "shipments");
                for (int j = 0; j < shipments.length(); j++) {
                    JSONObject row = shipments.getJSONObject(j);
                    if (!day.equals(row.optString("date")) || !store.equals(row.optString("store_code")) || !id.equals(row.optString("product_id"))) continue;
                    String checkpoint = "morning".equals(row.optString("slot")) ? "noon" : "afternoon".equals(row.optString("slot")) ? "evening" : null;
                    if (checkpoint != null) badges.put(checkpoint, new JSONObject().put("quantity_kg", row.optString("quantity_kg"))
                        .put("editable", !STORE_ROLES.contains(user.role)).put("locked", false));
                }
                if (!badges.isEmpty()) dish.put("shipment_badges", badges);
                // Each checkpoint's usual stock: its latest record of an earlier day (the app asks to confirm far more).
                JSONObject usual = new JSONObject();
                String[] latest = new String[CHECKPOINTS.length];
                for (int j = 0; j < checks.length(); j++) {
                    JSONObject check = checks.getJSONObject(j);
                    String date = check.optString("date");
                    if (date.compareTo(day) >= 0 || !store.equals(check.optString("store_code")) || !id.equals(check.optString("product_id"))
                        || check.isNull("stock") || !check.has("stock")) continue;
                    for (int k = 0; k < CHECKPOINTS.length; k++) {
                        if (!CHECKPOINTS[k][0].equals(check.optString("slot")) || latest[k] != null && latest[k].compareTo(date) > 0) continue;
                        latest[k] = date;
                        usual.put(CHECKPOINTS[k][0], new JSONObject().put("kg", check.get("stock").toString()));
                    }
                }
                if (!usual.isEmpty()) dish.put("stock_history", usual);
                for (JSONObject product : org.products) {
                    if (id.equals(product.optString("id")) && product.has("barcode")) dish.put("barcode", product.getString("barcode"));
                }
                catalog.put(dish);
            }
            for (int i = 0; i < checks.length(); i++) {
                JSONObject check = checks.getJSONObject(i);
                if (!day.equals(check.optString("date")) || !store.equals(check.optString("store_code"))) continue;
                records.put(new JSONObject().put("report_date", day).put("store_code", store)
                    .put("product_id", check.getString("product_id")).put("slot", check.getString("slot"))
                    .put("stock", check.opt("stock")).put("version", check.has("version") ? check.get("version") : check.has("stock") ? 1 : null).put("manager_name", check.optString("manager_name", null))
                    .put("operation_id", check.optString("operation_id", null)).put("captured_at", check.optString("captured_at", null))
                    .put("photo_url", check.optString("photo_url", "").isEmpty() ? null : check.getString("photo_url"))
                    .put("entry_id", check.optString("entry_id", null))
                    .put("no_delivery", check.optBoolean("no_delivery")));
            }
        }
        JSONArray checkpoints = new JSONArray();
        for (String[] checkpoint : CHECKPOINTS) checkpoints.put(new JSONObject().put("slot", checkpoint[0]).put("time", checkpoint[1]));
        String serverTime = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .format(java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC));
        return new JSONObject().put("report_date", day).put("org_code", org.code).put("server_time", serverTime)
            .put("can_edit", store != null && (!ownStoreOnly || store.equals(user.storeCode)))
            .put("no_delivery_supported", true)
            .put("stores", stores).put("catalog", catalog).put("records", records)
            .put("policy", new JSONObject().put("checkpoints", checkpoints).put("settings", captureSettings(state, org.code)));
    }

    /** The capture lead that the organization's culinary settings hold (the app's default when none). */
    private static JSONObject captureSettings(State state, String org) {
        JSONObject settings = culinaryData(state, org).optJSONObject("settings");
        JSONObject config = settings == null ? null : settings.optJSONObject("config");
        return new JSONObject().put("capture_before_minutes", config == null ? 20 : config.optInt("capture_before_minutes", 20));
    }

    private static final int HISTORY_PAGE = 7;

    private static JSONObject history(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String day = day(req, "report_date");
        String store = req.param("store_code");
        String product = req.param("product_id");
        String before = req.param("before");
        if (store == null || product == null) throw new Api.Failure(400, "store_code and product_id are required");
        if (STORE_ROLES.contains(user.role) && !store.equals(user.storeCode)) throw new Api.Failure(403, "Another store");
        JSONArray checks = list(state, user.organization, "checks");
        java.util.TreeMap<String, JSONObject> days = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
        for (int i = 0; i < checks.length(); i++) {
            JSONObject check = checks.getJSONObject(i);
            String date = check.optString("date");
            if (!store.equals(check.optString("store_code")) || !product.equals(check.optString("product_id"))) continue;
            if (date.compareTo(day) > 0 || (before != null && date.compareTo(before) >= 0)) continue;
            JSONObject slots = days.computeIfAbsent(date, d -> new JSONObject().put("date", d).put("slots", new JSONObject())
                .put("checkpoint_shipments", new JSONObject())).getJSONObject("slots");
            slots.put(check.getString("slot"), new JSONObject().put("report_date", date).put("slot", check.getString("slot"))
                .put("stock", check.opt("stock")).put("photo_url", check.optString("photo_url", null)));
        }
        JSONArray page = new JSONArray();
        String oldest = null;
        for (JSONObject entry : days.values()) {
            if (page.length() == HISTORY_PAGE) break;
            page.put(entry);
            oldest = entry.getString("date");
        }
        JSONObject data = new JSONObject().put("report_date", day).put("store_code", store).put("product_id", product)
            .put("dish_history_days", HISTORY_PAGE).put("days", page);
        if (days.size() > HISTORY_PAGE) data.put("next_before", oldest);
        return data;
    }

    /**
     * culinary/save: a checkpoint's record over the version the app started from (another version
     * is a conflict, 409); the reply echoes what was sent at the next version. With no_delivery it
     * only marks the slot as not delivered.
     */
    private static JSONObject save(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        State.Organization org = state.organizations.get(user.organization);
        JSONObject body = req.json();
        String day = body.optString("report_date"), store = body.optString("store_code");
        String product = body.optString("product_id"), slot = body.optString("slot");
        if (!org.stores.containsKey(store)) throw new Api.Failure(404, "Unknown store");
        if (STORE_ROLES.contains(user.role) && !store.equals(user.storeCode)) throw new Api.Failure(403, "Another store");
        JSONObject data = culinaryData(state, user.organization);
        if (!data.has("checks")) data.put("checks", new JSONArray());
        JSONArray checks = data.getJSONArray("checks");
        JSONObject existing = null;
        for (int i = 0; i < checks.length(); i++) {
            JSONObject check = checks.getJSONObject(i);
            if (day.equals(check.optString("date")) && store.equals(check.optString("store_code"))
                && product.equals(check.optString("product_id")) && slot.equals(check.optString("slot"))) existing = check;
        }
        if (body.has("no_delivery")) {
            if (existing == null) {
                existing = new JSONObject().put("date", day).put("store_code", store).put("product_id", product).put("slot", slot);
                checks.put(existing);
            }
            existing.put("no_delivery", body.getBoolean("no_delivery"));
            return new JSONObject().put("report_date", day).put("no_delivery", body.getBoolean("no_delivery"));
        }
        int current = existing == null ? 0 : existing.optInt("version", existing.has("stock") ? 1 : 0);
        if (body.optInt("version", -1) != current) throw new Api.Failure(409, "The checkpoint has changed meanwhile");
        if (existing == null) {
            existing = new JSONObject().put("date", day).put("store_code", store).put("product_id", product).put("slot", slot);
            checks.put(existing);
        }
        existing.put("stock", body.opt("stock")).put("version", current + 1).put("operation_id", body.optString("operation_id"))
            .put("photo_url", body.optString("photo_url", "")).put("captured_at", body.optString("captured_at"))
            .put("manager_name", user.fullName);
        return new JSONObject(body.toString()).put("version", current + 1);
    }

    /**
     * culinary/preorders&report_date=: the day's preorders of the organization (store roles see
     * their store's), with the stores and the dishes under control; POST saves one (a new id, or an
     * edit or cancellation over its current version, else 409).
     */
    private static JSONObject preorders(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        State.Organization org = state.organizations.get(user.organization);
        JSONObject data = culinaryData(state, user.organization);
        if (!data.has("preorders")) data.put("preorders", new JSONArray());
        JSONArray rows = data.getJSONArray("preorders");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!row.has("id")) row.put("id", "P" + (i + 1)).put("version", 1);
            // A seeded row "days_ahead" of today (Moscow) stays in the future, open to changes, until one is sent.
            if (row.has("days_ahead")) row.put("date", java.time.LocalDate.now(MOSCOW).plusDays(row.getInt("days_ahead")).toString());
        }
        if (req.method().equals("POST")) {
            JSONObject body = req.json();
            String store = body.optString("store_code");
            if (!org.stores.containsKey(store)) throw new Api.Failure(400, "Unknown store");
            if (STORE_ROLES.contains(user.role) && !store.equals(user.storeCode)) throw new Api.Failure(403, "Another store");
            JSONObject row = null;
            for (int i = 0; i < rows.length(); i++) if (body.optString("id").equals(rows.getJSONObject(i).optString("id"))) row = rows.getJSONObject(i);
            int version = row == null ? 0 : row.optInt("version", 1);
            if (body.optInt("version", -1) != version) throw new Api.Failure(409, "The preorder has changed meanwhile");
            if (row == null) {
                row = new JSONObject().put("id", body.getString("id")).put("created_by", user.id).put("created_name", user.fullName);
                rows.put(row);
            }
            // due_at is the delivery moment in Moscow time, "yyyy-MM-dd HH:mm".
            java.time.Instant due = java.time.LocalDateTime.parse(body.getString("due_at").replace(' ', 'T')).atZone(MOSCOW).toInstant();
            row.remove("days_ahead");
            row.put("date", java.time.LocalDate.ofInstant(due, MOSCOW).toString()).put("due_at", due.toString())
                .put("store_code", store).put("product_id", body.optString("product_id")).put("quantity_kg", body.optString("quantity_kg"))
                .put("note", body.optString("note", "")).put("state", body.optString("state", "active")).put("version", version + 1)
                .put("operation_id", body.optString("operation_id"));
            return preorderRow(org, row);
        }
        String day = day(req, "report_date");
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!day.equals(row.optString("date"))) continue;
            if (STORE_ROLES.contains(user.role) && !row.optString("store_code").equals(user.storeCode)) continue;
            out.put(preorderRow(org, row));
        }
        JSONArray stores = new JSONArray();
        for (var entry : org.stores.entrySet()) {
            if (STORE_ROLES.contains(user.role) && !entry.getKey().equals(user.storeCode)) continue;
            stores.put(new JSONObject().put("code", entry.getKey()).put("title", entry.getValue()));
        }
        JSONArray catalog = new JSONArray();
        JSONArray assortment = list(state, user.organization, "assortment");
        for (int i = 0; i < assortment.length(); i++) {
            catalog.put(new JSONObject().put("product_id", assortment.getString(i)).put("product_name", productName(org, assortment.getString(i))));
        }
        return new JSONObject().put("report_date", day).put("rows", out).put("stores", stores).put("catalog", catalog).put("org_code", org.code);
    }

    private static final java.time.ZoneId MOSCOW = java.time.ZoneId.of("Europe/Moscow");

    /** A preorder as the app reads it; a seeded one is due at its shipment slot's time. */
    private static JSONObject preorderRow(State.Organization org, JSONObject row) {
        String due = row.optString("due_at", null);
        if (due == null) {
            due = java.time.LocalDateTime.parse(row.getString("date") + "T" + PERIODS.getOrDefault(row.optString("slot"), "09:00"))
                .atZone(MOSCOW).toInstant().toString();
        }
        return new JSONObject().put("id", row.getString("id")).put("version", row.optInt("version", 1))
            .put("target_date", row.getString("date")).put("store_code", row.getString("store_code"))
            .put("product_id", row.getString("product_id")).put("product_name", productName(org, row.getString("product_id")))
            .put("quantity_kg", row.optString("quantity_kg")).put("due_at", due).put("note", row.optString("note", null))
            .put("state", row.optString("state", "active")).put("created_by", row.optString("created_by", null))
            .put("created_name", row.optString("created_name", null)).put("org_code", org.code);
    }

    /** culinary/shipments POST: the kitchen's shipment of one store's dish in a period (not for store roles). */
    private static JSONObject changeShipment(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (STORE_ROLES.contains(user.role)) throw new Api.Failure(403, "Shipments are the kitchen's");
        JSONObject body = req.json();
        String day = body.optString("target_date"), store = body.optString("store_code");
        String product = body.optString("product_id"), slot = body.optString("control_slot");
        if (!PERIODS.containsKey(slot) || !state.organizations.get(user.organization).stores.containsKey(store)) throw new Api.Failure(400, "Unknown period or store");
        BigDecimal quantity = new BigDecimal(body.optString("quantity_kg", "-1"));
        if (quantity.signum() < 0) throw new Api.Failure(400, "quantity_kg must not be negative");
        JSONObject data = culinaryData(state, user.organization);
        if (!data.has("shipments")) data.put("shipments", new JSONArray());
        JSONArray shipments = data.getJSONArray("shipments");
        JSONObject row = null;
        for (int i = 0; i < shipments.length(); i++) {
            JSONObject candidate = shipments.getJSONObject(i);
            if (day.equals(candidate.optString("date")) && store.equals(candidate.optString("store_code"))
                && product.equals(candidate.optString("product_id")) && slot.equals(candidate.optString("slot"))) row = candidate;
        }
        if (row == null) {
            row = new JSONObject().put("date", day).put("slot", slot).put("store_code", store).put("product_id", product);
            shipments.put(row);
        }
        if (!row.has("history")) row.put("history", new JSONArray());
        row.getJSONArray("history").put(new JSONObject().put("changed_at", java.time.Instant.now().toString()).put("actor_name", user.fullName)
            .put("previous_kg", row.optString("quantity_kg", null)).put("quantity_kg", quantity.toPlainString()).put("reason", "manual"));
        row.put("quantity_kg", quantity.toPlainString());
        return new JSONObject().put("quantity_kg", quantity.toPlainString()).put("editable", true).put("locked", false);
    }

    /**
     * culinary/photo (multipart report_date, store_code, product_id, slot, operation_id and the part
     * "photo"): kept as /uploads/culinary/{org}/{sha-256 of the bytes}_{32 hex}.webp.
     */
    private static JSONObject photo(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String type = req.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Api.Failure(400, "A multipart body is required");
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String body = new String(req.body(), java.nio.charset.StandardCharsets.ISO_8859_1);
        byte[] photo = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"photo\"")) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            photo = value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        if (photo == null || photo.length == 0) throw new Api.Failure(400, "photo is required");
        String hash;
        try {
            hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(photo));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String path = "/uploads/culinary/" + user.organization + "/" + hash + "_" + java.util.UUID.randomUUID().toString().replace("-", "") + ".webp";
        NoSalesRoutes.PHOTOS.put(path, photo);
        return new JSONObject().put("photo_url", path);
    }

    private static JSONObject culinaryData(State state, String org) {
        JSONObject byOrg = state.seed.optJSONObject("culinary");
        if (byOrg == null) state.seed.put("culinary", byOrg = new JSONObject());
        if (!byOrg.has(org)) byOrg.put(org, new JSONObject());
        return byOrg.getJSONObject(org);
    }

    private static JSONObject settings(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (!user.role.equals("root")) throw new Api.Failure(403, "Culinary settings are the organization root's");
        JSONObject data = culinaryData(state, user.organization);
        if (!data.has("settings")) data.put("settings", new JSONObject().put("version", 1).put("config", new JSONObject()));
        JSONObject settings = data.getJSONObject("settings");
        if (req.method().equals("POST")) {
            JSONObject body = req.json();
            if (body.optLong("version", -1) != settings.getLong("version")) throw new Api.Failure(409, "The settings have changed meanwhile");
            JSONObject config = body.optJSONObject("config");
            if (config == null) throw new Api.Failure(400, "config is required");
            for (String key : config.keySet()) settings.getJSONObject("config").put(key, config.get(key));
            settings.put("version", settings.getLong("version") + 1)
                .put("effective_from", java.time.LocalDate.now(java.time.ZoneId.of("Europe/Moscow")).plusDays(1).toString());
        }
        return new JSONObject(settings.toString()).put("org_code", user.organization);
    }

    /** The culinary rights the access panel edits. */
    private static final List<String> CULINARY_RIGHTS = List.of("canManageCulinarySettings", "canEditCulinaryAssortment",
        "canEditCulinaryCaptureWindows", "canEditCulinaryCalculationPause", "canEditCulinaryReminders",
        "canEditCulinaryShipmentLock", "canEditCulinaryShipmentCalculation", "canEditCulinaryDisplay",
        "canEditCulinaryCheckpointTimes", "canEditCulinaryShipment");
    private static final List<String> ACCESS_ROLES = List.of("director", "manager", "admin", "chef", "sousChef", "seller");

    private static JSONObject access(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (!user.role.equals("root")) throw new Api.Failure(403, "Culinary access is the organization root's");
        JSONObject data = culinaryData(state, user.organization);
        if (!data.has("access")) data.put("access", new JSONObject());
        JSONObject access = data.getJSONObject("access");
        if (req.method().equals("POST")) {
            JSONObject body = req.json();
            String role = body.optString("role");
            JSONObject permissions = body.optJSONObject("permissions");
            if (!ACCESS_ROLES.contains(role) || permissions == null || permissions.isEmpty()) throw new Api.Failure(400, "role and permissions are required");
            for (String right : permissions.keySet()) {
                if (!CULINARY_RIGHTS.contains(right) || !(permissions.get(right) instanceof Boolean)) throw new Api.Failure(400, "Unknown right " + right);
            }
            if (!access.has(role)) access.put(role, new JSONObject());
            for (String right : permissions.keySet()) access.getJSONObject(role).put(right, permissions.getBoolean(right));
            return new JSONObject().put("role", role).put("org_code", user.organization);
        }
        JSONArray roles = new JSONArray();
        for (String role : ACCESS_ROLES) {
            JSONObject set = access.optJSONObject(role);
            JSONObject permissions = new JSONObject();
            for (String right : CULINARY_RIGHTS) permissions.put(right, set != null && set.optBoolean(right));
            roles.put(new JSONObject().put("role", role).put("editable", true).put("permissions", permissions));
        }
        return new JSONObject().put("roles", roles).put("org_code", user.organization);
    }

    private static JSONObject assortment(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (!user.role.equals("root")) throw new Api.Failure(403, "The assortment is the organization root's");
        State.Organization org = state.organizations.get(user.organization);
        JSONObject data = culinaryData(state, user.organization);
        if (!data.has("assortment")) data.put("assortment", new JSONArray());
        long version = data.optLong("assortment_version", 1);
        if (req.method().equals("POST")) {
            JSONObject body = req.json();
            if (body.optLong("version", -1) != version) throw new Api.Failure(409, "The assortment has changed meanwhile");
            JSONArray products = body.optJSONArray("products");
            if (products == null || products.isEmpty()) throw new Api.Failure(400, "products are required");
            for (int i = 0; i < products.length(); i++) {
                String id = products.optString(i);
                if (org.products.stream().noneMatch(p -> id.equals(p.optString("id")))) throw new Api.Failure(400, "Unknown product " + id);
            }
            data.put("assortment", new JSONArray(products.toList())).put("assortment_version", ++version);
        }
        JSONArray catalog = new JSONArray();
        for (JSONObject product : org.products) {
            catalog.put(new JSONObject().put("product_id", product.getString("id")).put("product_name", product.optString("name"))
                .put("subgroup1", product.optString("subgroup1", "")));
        }
        return new JSONObject().put("version", version).put("catalog", catalog)
            .put("selected", data.getJSONArray("assortment")).put("org_code", org.code);
    }

    private static JSONObject dishOverview(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (STORE_ROLES.contains(user.role)) throw new Api.Failure(403, "All stores are not for a store role");
        State.Organization org = state.organizations.get(user.organization);
        String day = day(req, "report_date");
        JSONArray stores = new JSONArray();
        org.stores.forEach((code, title) -> stores.put(new JSONObject().put("code", code).put("title", title)));
        JSONArray assortment = list(state, user.organization, "assortment");
        JSONArray catalog = new JSONArray();
        for (int i = 0; i < assortment.length(); i++) {
            catalog.put(new JSONObject().put("product_id", assortment.getString(i)).put("product_name", productName(org, assortment.getString(i))));
        }
        JSONArray checks = list(state, user.organization, "checks");
        JSONArray records = new JSONArray();
        for (int i = 0; i < checks.length(); i++) {
            JSONObject check = checks.getJSONObject(i);
            // The dishes across stores carry the checkpoints only, no interim photos.
            if (!day.equals(check.optString("date")) || "interim".equals(check.optString("slot"))) continue;
            records.put(new JSONObject().put("report_date", day).put("store_code", check.getString("store_code"))
                .put("product_id", check.getString("product_id")).put("slot", check.getString("slot")).put("stock", check.opt("stock")));
        }
        JSONArray checkpoints = new JSONArray();
        for (String[] checkpoint : CHECKPOINTS) checkpoints.put(new JSONObject().put("slot", checkpoint[0]).put("time", checkpoint[1]));
        return new JSONObject().put("report_date", day).put("org_code", org.code).put("stores", stores)
            .put("catalog", catalog).put("records", records).put("policy", new JSONObject().put("checkpoints", checkpoints));
    }

    private static String productName(State.Organization org, String id) {
        for (JSONObject product : org.products) {
            if (id.equals(product.optString("id"))) return product.optString("name", id);
        }
        return id;
    }

    /**
     * culinary/reminders: today's (Moscow) stock control points of the user's store that
     * still lack a check for a dish of the assortment; reminders run until the day's end.
     */
    private static JSONObject reminders(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        String today = java.time.LocalDate.now(MOSCOW).toString();
        JSONObject result = new JSONObject().put("report_date", today).put("store_code", user.storeCode);
        JSONArray due = new JSONArray();
        result.put("due", due);
        if (user.storeCode == null) return result;
        int total = list(state, user.organization, "assortment").length();
        JSONArray checks = list(state, user.organization, "checks");
        for (String[] checkpoint : new String[][] {{"morning", "09:00"}, {"afternoon", "14:00"}}) {
            int completed = 0;
            for (int i = 0; i < checks.length(); i++) {
                JSONObject row = checks.getJSONObject(i);
                if (today.equals(row.optString("date")) && checkpoint[0].equals(row.optString("slot"))
                    && user.storeCode.equals(row.optString("store_code"))) completed++;
            }
            due.put(new JSONObject().put("slot", checkpoint[0]).put("time", checkpoint[1]).put("total_count", total)
                .put("completed_count", completed).put("reminder_until", today + " 23:59:59").put("reminder_interval_minutes", 2));
        }
        return result;
    }

    /**
     * GET culinary/meanAdjustments&store_code&product_id: the dish's mean board of today (Moscow) per
     * period; POST {store_code, product_id, changes: {period: {days, percent | override_grams}}} sets
     * (percent 0: drops) each period's rule from today and answers the new board. Means are 1.000 kg.
     */
    private static JSONObject meanAdjustments(Api.Request req, State state, Api api) {
        State.User user = api.actingUser(req);
        if (!user.role.equals("root") && !user.role.equals("systemAnalyst")) throw new Api.Failure(403, "Not allowed");
        JSONObject body = req.method().equals("GET") ? null : req.json();
        String store = body == null ? req.param("store_code") : body.optString("store_code");
        String product = body == null ? req.param("product_id") : body.optString("product_id");
        if (store == null || !state.organizations.get(user.organization).stores.containsKey(store)) throw new Api.Failure(400, "Unknown store");
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Moscow"));
        synchronized (state) {
            JSONObject data = culinaryData(state, user.organization);
            if (!data.has("means")) data.put("means", new JSONObject());
            JSONObject means = data.getJSONObject("means");
            JSONObject changes = body == null ? new JSONObject() : body.optJSONObject("changes");
            for (String period : changes == null ? java.util.Set.<String>of() : changes.keySet()) {
                if (!PERIODS.containsKey(period)) throw new Api.Failure(400, "Unknown period");
                JSONObject change = changes.getJSONObject(period);
                String key = store + "|" + product + "|" + period;
                if (change.optInt("percent", 1) == 0) { means.remove(key); continue; }
                int days = change.optInt("days", 1);
                JSONObject rule = new JSONObject().put("starts_on", today.toString()).put("ends_on", today.plusDays(days - 1).toString());
                if (change.has("override_grams")) rule.put("override_grams", change.getLong("override_grams"));
                else rule.put("percent", change.getInt("percent"));
                means.put(key, rule);
            }
            JSONObject slots = new JSONObject();
            for (String period : PERIODS.keySet()) {
                JSONObject rule = means.optJSONObject(store + "|" + product + "|" + period);
                BigDecimal base = new BigDecimal("1.000"), current = base;
                if (rule != null && rule.has("percent")) current = base.multiply(BigDecimal.valueOf(100 + rule.getInt("percent"))).movePointLeft(2);
                if (rule != null && rule.has("override_grams")) current = BigDecimal.valueOf(rule.getLong("override_grams")).movePointLeft(3);
                slots.put(period, new JSONObject().put("available", true).put("base_kg", kg(base)).put("current_kg", kg(current))
                    .put("percent", rule == null ? JSONObject.NULL : rule.opt("percent") == null ? JSONObject.NULL : rule.get("percent"))
                    .put("override_grams", rule == null || !rule.has("override_grams") ? JSONObject.NULL : rule.get("override_grams"))
                    .put("starts_on", rule == null ? JSONObject.NULL : rule.get("starts_on"))
                    .put("ends_on", rule == null ? JSONObject.NULL : rule.get("ends_on")));
            }
            return new JSONObject().put("store_code", store).put("product_id", product).put("report_date", today.toString())
                .put("manual_override_supported", true).put("slots", slots);
        }
    }
}
