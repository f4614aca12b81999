/*
 * Fetches the forecast for one fixed coordinate pair from the met.no locationforecast service,
 * adds sunrise data when it can, and keeps the result on disk in an AtomicFile. Both public
 * suspend functions switch to the IO dispatcher and hold one Mutex, so `stored` and `cacheRead`
 * are touched by one caller at a time. readCache loads the disk copy once per instance. load
 * returns that copy while it is still fresh, or requests new data, decodes it into `stored` and
 * writes it back. On network or parse errors it returns the previous forecast instead.
 */
package com.bravilia.aa.nativeapp

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

class WeatherRepository(endpoint: String, files: File) {
    private val forecastUrl: URL
    // No fixture endpoint is set, so requests always go to the forecast service.
    private val fixtureUrl: URL?
    private val origin: String
    private val cache = AtomicFile(File(files, "weather-vladikavkaz.json"))
    private val lock = Mutex()
    /**
     * This is set before the read is tried, so a missing or corrupt file is read only once; after
     * that, `stored` alone is the cached state.
     */
    private var cacheRead = false
    private var stored: Stored? = null

    init {
        // The endpoint is only validated here; it is not used for requests.
        URI(endpoint)
        fixtureUrl = null
        forecastUrl = URI("https://api.met.no/weatherapi/locationforecast/2.0/complete?$coordinates").toURL()
        // Saved with each cache write, so readCache throws away a file written for a different
        // forecast URL.
        origin = forecastUrl.toString()
    }

    suspend fun cached(): WeatherForecast? = withContext(Dispatchers.IO) {
        lock.withLock { readCache()?.forecast }
    }

    suspend fun load(force: Boolean): WeatherForecast? = withContext(Dispatchers.IO) {
        lock.withLock {
            val before = readCache()
            val now = System.currentTimeMillis()
            // Example: with no fresh_until hint, freshUntil is the decode time plus 1_200_000 ms,
            // so a non-forced call within 20 minutes returns the cached forecast without any
            // request.
            if (!force && before != null && before.freshUntil > now) return@withLock before.forecast
            try {
                // The envelope passed to decode holds the forecast under "forecast" and, if that
                // request worked, the sun data under "sun".
                val envelope = fixtureUrl?.let(::request) ?: JSONObject().put("forecast", request(forecastUrl)).also { base ->
                    val date = culinaryDay(Date(now))
                    val sunrise = URI(
                        "https://api.met.no/weatherapi/sunrise/3.0/sun" +
                            "?$coordinates&date=$date&offset=%2B03:00"
                    ).toURL()
                    // Sun times are optional; the forecast is kept without them.
                    try { base.put("sun", request(sunrise)) } catch (_: IOException) {} catch (_: JSONException) {}
                }
                // Decoding runs before persist, so data that fails to decode is never written and
                // `stored` keeps its old value.
                stored = decode(envelope, now)
                persist(envelope, now)
                stored?.forecast
            } catch (_: IOException) {
                before?.forecast
            } catch (_: JSONException) {
                before?.forecast
            } catch (_: IllegalArgumentException) {
                before?.forecast
            }
        }
    }

    private fun request(endpoint: URL): JSONObject {
        val connection = endpoint.openConnection() as HttpURLConnection
        return try {
            // Redirects are not followed, so any 3xx answer fails the 200 check below and is
            // treated as unavailable.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            if (fixtureUrl == null) connection.setRequestProperty("User-Agent", "ForecastClient/5.10.32 https://forecast-client.example")
            if (connection.responseCode != 200) throw IOException("Forecast unavailable")
            val body = connection.inputStream.use { source ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = source.read(buffer)
                    if (read == -1) break
                    // The body is capped at 2 * 1_024 * 1_024 = 2,097,152 bytes. The check runs
                    // before each chunk is appended, so the buffer never grows past the cap.
                    if (output.size() + read > 2 * 1_024 * 1_024) throw IOException("Forecast response too large")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }
            JSONObject(body)
        } finally { connection.disconnect() }
    }

    private fun readCache(): Stored? {
        if (cacheRead) return stored
        cacheRead = true
        stored = try {
            val envelope = JSONObject(cache.readFully().toString(Charsets.UTF_8))
            // A file saved under another origin counts as no cache at all.
            if (envelope.getString("origin") != origin) null else
                decode(envelope.getJSONObject("data"), envelope.getLong("decoded_at"))
        } catch (_: IOException) { null } catch (_: JSONException) { null } catch (_: IllegalArgumentException) { null }
        return stored
    }

    private fun decode(envelope: JSONObject, now: Long): Stored {
        // Without a freshness hint the data is considered fresh for 20 minutes.
        val freshUntil = NoSalesTimestampParser().instant(envelope.optString("fresh_until"))
            ?.div(1_000) ?: now + 1_200_000
        return Stored(WeatherForecast.decode(envelope, now), freshUntil)
    }

    private fun persist(envelope: JSONObject, now: Long) {
        val raw = JSONObject()
            .put("origin", origin)
            .put("decoded_at", now)
            .put("data", envelope)
            .toString().toByteArray(Charsets.UTF_8)
        // If the write cannot start, persisting is skipped; the new forecast still lives in
        // `stored` for this instance.
        val output = try { cache.startWrite() } catch (_: IOException) { return }
        // failWrite discards the partial write, so the earlier cache file stays as it was.
        try { output.write(raw); cache.finishWrite(output) } catch (_: IOException) { cache.failWrite(output) }
    }

    private data class Stored(val forecast: WeatherForecast, val freshUntil: Long)
    /**
     * Both the forecast URL and the sunrise URL use the same query.
     */
    private companion object { const val coordinates = "lat=43.0367&lon=44.6678" }
}
