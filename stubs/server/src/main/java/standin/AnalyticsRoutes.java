package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics (area A6) on the stand-in: the binary export sync/export&table=product_store_state
 * (DCBF rows, gzip, written by CatalogRoutes' writer; [&store_code=] narrows it to one store) and
 * sync/info with its row count. The rows are seed.json's "analytics".{org}.product_store_state:
 * {store_code, product_id, stock, sale_price, ssr, stock_days, last_receipt_price, report_2, ...};
 * a row with report_2 is a product whose stock must be recounted.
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
