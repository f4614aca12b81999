package standin;

import io.netty.handler.codec.http.FullHttpResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog: the binary exports sync/export&table=products|stores|sales, written in the
 * DCBF format that the app's sync/BinaryRows reads, gzip-wrapped. Products are the organization's
 * seeded products with the fields of seed.json's "catalog".{org}.products laid over them (by id);
 * daily sales come from "catalog".{org}.sales {store: {product: [quantities, oldest first]}}, the
 * last quantity being yesterday's.
 */
final class CatalogRoutes {

    private CatalogRoutes() {
    }

    /** The body of a binary export; Api answers it as application/octet-stream. */
    static final class Binary extends RuntimeException {
        final byte[] body;

        Binary(byte[] body) {
            super(null, null, false, false);
            this.body = body;
        }
    }

    private static final List<String> PRODUCT_COLUMNS = List.of("id", "name", "barcode", "sku", "category",
        "subgroup1", "subgroup2", "unit", "image_url", "version", "is_active", "price", "manager", "quantity",
        "min_quantity", "description", "cluster", "created_at", "updated_at");

    static JSONObject route(String route, Api.Request req, State state) {
        if (route.equals("archive/searchRows")) return reportRows(req, state);
        if (route.equals("archive/searchByArticle")) return productPhotos(req, state);
        if (!route.equals("sync/export")) return null;
        String table = req.param("table");
        if (table == null || !List.of("products", "stores", "sales").contains(table)) return null;
        State.User user = new Api(state, null).actingUser(req);
        State.Organization org = state.organizations.get(user.organization);
        String store = req.param("store_code");
        if (store != null && !org.stores.containsKey(store)) throw new Api.Failure(404, "Unknown store");
        JSONObject catalog = state.seed.optJSONObject("catalog");
        JSONObject seeded = catalog == null ? new JSONObject() : catalog.optJSONObject(org.code, new JSONObject());
        List<Map<String, Object>> rows = switch (table) {
            case "products" -> products(org, seeded);
            case "stores" -> stores(org);
            default -> sales(seeded, store);
        };
        throw new Binary(gzip(dcbf(table.equals("products") ? PRODUCT_COLUMNS : columns(rows), rows)));
    }

    private static List<Map<String, Object>> products(State.Organization org, JSONObject seeded) {
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        for (JSONObject product : org.products) byId.put(product.getString("id"), new LinkedHashMap<>(product.toMap()));
        JSONArray extra = seeded.optJSONArray("products", new JSONArray());
        for (int i = 0; i < extra.length(); i++) {
            JSONObject product = extra.getJSONObject(i);
            byId.computeIfAbsent(product.getString("id"), id -> new LinkedHashMap<>()).putAll(product.toMap());
        }
        return new ArrayList<>(byId.values());
    }

    private static List<Map<String, Object>> stores(State.Organization org) {
        List<Map<String, Object>> rows = new ArrayList<>();
        org.stores.forEach((code, title) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("code", code);
            row.put("title", title);
            rows.add(row);
        });
        return rows;
    }

    private static List<Map<String, Object>> sales(JSONObject seeded, String onlyStore) {
        List<Map<String, Object>> rows = new ArrayList<>();
        JSONObject sales = seeded.optJSONObject("sales", new JSONObject());
        LocalDate yesterday = LocalDate.now().minusDays(1);
        for (String store : sales.keySet()) {
            if (onlyStore != null && !onlyStore.equals(store)) continue;
            JSONObject byProduct = sales.getJSONObject(store);
            for (String product : byProduct.keySet()) {
                JSONArray days = byProduct.getJSONArray(product);
                for (int i = 0; i < days.length(); i++) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("store_code", store);
                    row.put("product_id", product);
                    row.put("sale_date", yesterday.minusDays(days.length() - 1 - i).toString());
                    row.put("quantity", days.getDouble(i));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static List<String> columns(List<Map<String, Object>> rows) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : rows) row.keySet().forEach(key -> { if (!names.contains(key)) names.add(key); });
        return names;
    }

    /** DCBF: "DCBF", version 1, u16 column count, u16-length names, i32 row count, tagged values (little-endian). */
    static byte[] dcbf(List<String> columns, List<Map<String, Object>> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("DCBF".getBytes(StandardCharsets.US_ASCII));
        out.write(1);
        out.writeBytes(little(2).putShort((short) columns.size()).array());
        for (String name : columns) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            out.writeBytes(little(2).putShort((short) bytes.length).array());
            out.writeBytes(bytes);
        }
        out.writeBytes(little(4).putInt(rows.size()).array());
        for (Map<String, Object> row : rows) {
            for (String name : columns) {
                Object value = row.get(name);
                if (value == null || value == JSONObject.NULL) {
                    out.write(0);
                } else if (value instanceof Boolean flag) {
                    out.write(flag ? 6 : 7);
                } else if (value instanceof Integer number) {
                    out.write(3);
                    out.writeBytes(little(4).putInt(number).array());
                } else if (value instanceof Long number) {
                    out.write(4);
                    out.writeBytes(little(8).putLong(number).array());
                } else if (value instanceof Number number) {
                    out.write(5);
                    out.writeBytes(little(8).putDouble(number.doubleValue()).array());
                } else if (value.toString().isEmpty()) {
                    out.write(1);
                } else {
                    byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
                    out.write(2);
                    out.writeBytes(little(4).putInt(bytes.length).array());
                    out.writeBytes(bytes);
                }
            }
        }
        return out.toByteArray();
    }

    private static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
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

    /**
     * A product's rows in the archived no-sales reports (archive/searchRows&article=&store=):
     * each row of seed.json's "archive" reports whose article matches, by its report's headers, with
     * the report's store, file and date (dd.MM.yyyy); a store role sees only its own store's reports.
     */
    private static JSONObject reportRows(Api.Request req, State state) {
        State.User user = new Api(state, null).actingUser(req);
        String article = req.param("article");
        String store = req.param("store");
        JSONObject byOrg = state.seed.optJSONObject("archive");
        JSONArray reports = byOrg == null ? null : byOrg.optJSONArray(user.organization);
        JSONArray rows = new JSONArray();
        for (int i = 0; reports != null && i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            String reportStore = report.getString("store");
            if (List.of("seller", "warehouse").contains(user.role) && !reportStore.equals(user.storeCode)) continue;
            if (store != null && !store.equalsIgnoreCase(reportStore)) continue;
            JSONArray headers = report.getJSONArray("headers");
            JSONArray values = report.getJSONArray("rows");
            for (int r = 0; r < values.length(); r++) {
                JSONArray value = values.getJSONArray(r);
                JSONObject row = new JSONObject();
                for (int h = 0; h < headers.length(); h++) row.put(headers.getString(h), value.opt(h));
                if (!String.valueOf(value.opt(0)).equals(article)) continue;
                String[] day = report.getString("date").split("-");
                rows.put(row.put("store_code", reportStore).put("file_name", report.getString("file"))
                    .put("report_date", day[2] + "." + day[1] + "." + day[0]).put("_report_date", report.getString("date")));
            }
        }
        return new JSONObject().put("org_code", user.organization).put("rows", rows).put("total", rows.length());
    }

    /**
     * A product's photos in the archived reports (archive/searchByArticle&article=): each of its
     * report rows (as archive/searchRows gives them) with a photo, served at
     * /uploads/nosales_photos/archive_{code}.png as the archive's label of that code.
     */
    private static JSONObject productPhotos(Api.Request req, State state) {
        JSONObject rows = reportRows(req, state);
        JSONArray photos = new JSONArray();
        for (int i = 0; i < rows.getJSONArray("rows").length(); i++) {
            JSONObject row = rows.getJSONArray("rows").getJSONObject(i);
            String url = row.optString("Фото").trim();
            if (url.isEmpty()) continue;
            String file = url.substring(url.lastIndexOf('/') + 1);
            photos.put(new JSONObject().put("store_code", row.getString("store_code")).put("file_name", row.getString("file_name"))
                .put("photo_url", "/uploads/nosales_photos/archive_" + file).put("report_date", row.getString("report_date"))
                .put("report_date_iso", row.getString("_report_date")));
        }
        return new JSONObject().put("org_code", rows.getString("org_code")).put("photos", photos);
    }

    /** GET /uploads/nosales_photos/archive_{code}.png: the archive's photo of that code; null for other paths. */
    static FullHttpResponse http(Api.Request req, State state, Api api) {
        String prefix = "/uploads/nosales_photos/archive_";
        if (!req.path().startsWith(prefix)) return null;
        String path = "/uploads/archive_photos/" + req.path().substring(prefix.length());
        return ArchiveRoutes.http(new Api.Request(req.method(), path, req.params(), req.headers(), req.body()), state, api);
    }
}
