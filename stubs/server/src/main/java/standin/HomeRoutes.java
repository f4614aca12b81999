package standin;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home: the app update channels GET /api/push/{app-version|app-version-beta} (the
 * channel's entry of seed.json "home"."app_update", with "success": true at the top, as the app
 * reads it), the release files GET /app/releases/{name}.apk, and the two routes of api.met.no the
 * weather uses (this server answers under that name too): /weatherapi/locationforecast/2.0/complete
 * (48 hourly entries from now, computed from seed "home"."weather") and /weatherapi/sunrise/3.0/sun
 * (sunrise and sunset of the asked date and place, by the usual solar formulas).
 */
final class HomeRoutes {
    private HomeRoutes() {
    }

    static FullHttpResponse http(Api.Request req, State state) {
        String path = req.path();
        JSONObject home = state.seed.optJSONObject("home");
        if (home == null) home = new JSONObject();
        if (path.startsWith("/api/push/")) {
            JSONObject channel = home.optJSONObject("app_update", new JSONObject())
                .optJSONObject(path.substring("/api/push/".length()));
            if (channel == null) return json(404, new JSONObject().put("success", false).put("error", "Unknown channel"));
            return json(200, new JSONObject(channel.toString()).put("success", true));
        }
        if (path.startsWith("/app/releases/") && path.endsWith(".apk")) {
            // Not a real package: the app's installer check refuses it, as it would any APK that
            // is not a newer build of itself with its signers.
            byte[] body = ("stand-in release " + path).getBytes(StandardCharsets.UTF_8);
            return bytes(body, "application/vnd.android.package-archive");
        }
        if (path.equals("/weatherapi/locationforecast/2.0/complete")) {
            return json(200, forecast(home.optJSONObject("weather", new JSONObject())));
        }
        if (path.equals("/weatherapi/sunrise/3.0/sun")) {
            return json(200, sun(req));
        }
        return null;
    }

    /** Hourly entries: the temperature follows the day around the seeded mean, coolest near 04:00. */
    private static JSONObject forecast(JSONObject weather) {
        double mean = weather.optDouble("mean_temperature", 12);
        double swing = weather.optDouble("daily_swing", 5);
        JSONArray symbols = weather.optJSONArray("symbols", new JSONArray().put("clearsky").put("partlycloudy").put("cloudy").put("rain"));
        OffsetDateTime start = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        JSONArray series = new JSONArray();
        for (int i = 0; i < 48; i++) {
            OffsetDateTime time = start.plusHours(i);
            int localHour = time.plusHours(3).getHour();
            double temperature = Math.round((mean - swing * Math.cos((localHour - 4) * Math.PI / 12)) * 10) / 10.0;
            String symbol = symbols.getString((i / 6) % symbols.length());
            boolean day = localHour >= 7 && localHour < 19;
            boolean wet = symbol.contains("rain") || symbol.contains("snow");
            JSONObject instant = new JSONObject()
                .put("air_temperature", temperature)
                .put("apparent_air_temperature", temperature - 1)
                .put("relative_humidity", wet ? 88 : 62)
                .put("wind_speed", 3.0 + (i % 4))
                .put("wind_speed_of_gust", 6.0 + (i % 4))
                .put("wind_from_direction", (i * 15) % 360)
                .put("air_pressure_at_sea_level", 1013.0)
                .put("ultraviolet_index_clear_sky", day ? 3.0 : 0.0);
            JSONObject next = new JSONObject()
                .put("summary", new JSONObject().put("symbol_code", symbol.equals("cloudy") || symbol.equals("rain") ? symbol : symbol + (day ? "_day" : "_night")))
                .put("details", new JSONObject()
                    .put("precipitation_amount", wet ? 0.6 : 0.0)
                    .put("probability_of_precipitation", wet ? 70 : 5));
            series.put(new JSONObject()
                .put("time", time.format(DateTimeFormatter.ISO_INSTANT))
                .put("data", new JSONObject()
                    .put("instant", new JSONObject().put("details", instant))
                    .put("next_1_hours", next)));
        }
        JSONObject meta = new JSONObject()
            .put("updated_at", start.format(DateTimeFormatter.ISO_INSTANT))
            .put("units", new JSONObject().put("air_temperature", "celsius"));
        return new JSONObject().put("type", "Feature")
            .put("properties", new JSONObject().put("meta", meta).put("timeseries", series));
    }

    /** Sunrise and sunset (sun's centre at -0.833°) of the asked date, in the asked offset. */
    private static JSONObject sun(Api.Request req) {
        double lat = Double.parseDouble(orDefault(req.param("lat"), "43.0367"));
        double lon = Double.parseDouble(orDefault(req.param("lon"), "44.6678"));
        LocalDate date = LocalDate.parse(orDefault(req.param("date"), LocalDate.now(ZoneOffset.UTC).toString()));
        ZoneOffset offset = ZoneOffset.of(orDefault(req.param("offset"), "+03:00"));
        int day = date.getDayOfYear();
        double gamma = 2 * Math.PI / 365 * (day - 1);
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
            - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double declination = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
            - 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
            - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double phi = Math.toRadians(lat);
        double hourAngle = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(declination))
            - Math.tan(phi) * Math.tan(declination)));
        double noon = 720 - 4 * lon - equation;
        JSONObject properties = new JSONObject()
            .put("sunrise", new JSONObject().put("time", at(date, noon - 4 * hourAngle, offset)))
            .put("sunset", new JSONObject().put("time", at(date, noon + 4 * hourAngle, offset)))
            .put("solarnoon", new JSONObject().put("time", at(date, noon, offset)));
        return new JSONObject().put("type", "Feature").put("properties", properties);
    }

    private static String at(LocalDate date, double utcMinutes, ZoneOffset offset) {
        OffsetDateTime time = date.atStartOfDay().atOffset(ZoneOffset.UTC).plusSeconds(Math.round(utcMinutes * 60))
            .withOffsetSameInstant(offset);
        return time.truncatedTo(ChronoUnit.MINUTES).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.replace(' ', '+');
    }

    private static FullHttpResponse json(int status, JSONObject body) {
        FullHttpResponse response = bytesWithStatus(status, body.toString().getBytes(StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return response;
    }

    private static FullHttpResponse bytes(byte[] body, String type) {
        FullHttpResponse response = bytesWithStatus(200, body);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        return response;
    }

    private static FullHttpResponse bytesWithStatus(int status, byte[] body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
            HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(body));
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
        return response;
    }
}
