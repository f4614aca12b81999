/*
 * Turns a daily report JSON object into Kotlin values: parse checks the report date against the
 * requested day, then maps the periods object, the exceptions array and the observations array
 * into Period, ExceptionRow and Observation rows. Every kilogram figure passes through kg and
 * becomes a three-decimal string with a decimal comma.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONException
import org.json.JSONObject

data class CulinaryDailyReport(
    val periods: Map<String, Period>,
    val exceptions: List<ExceptionRow>,
    val observations: List<Observation>,
    val expected: Int
) {
    data class Period(
        val time: String,
        val decisions: Int,
        val shipments: Int,
        val shipmentKg: String,
        val preorders: Int,
        val requestedKg: String,
        val coveredKg: String,
        val pendingKg: String,
        val exceptionKg: String
    )

    data class ExceptionRow(
        val slot: String,
        val store: String,
        val dish: String,
        val uncoveredKg: String,
        val pending: Boolean
    )

    data class Observation(
        val time: String,
        val recorded: Int,
        val zeros: Int
    )

    companion object {
        @Throws(AuthException::class, JSONException::class)
        fun parse(data: JSONObject, day: String): CulinaryDailyReport {
            // A response for another day is rejected as an invalid response before any other field
            // is read; a missing report_date throws JSONException instead.
            if (data.getString("report_date") != day) throw AuthException(AuthFailure.InvalidResponse)
            val periods = data.getJSONObject("periods")
            val exceptions = data.getJSONArray("exceptions")
            val observations = data.getJSONArray("observations")
            // The map holds one Period per key of the periods object. Any missing integer or
            // string field throws JSONException and aborts the whole parse.
            return CulinaryDailyReport(
                periods = periods.keys().asSequence().associateWith { key ->
                    val item = periods.getJSONObject(key)
                    Period(
                        time = item.getString("time"),
                        decisions = item.getInt("decisions"),
                        shipments = item.getInt("shipments"),
                        shipmentKg = kg(item, "shipment_kg"),
                        preorders = item.getInt("preorders"),
                        requestedKg = kg(item, "requested_kg"),
                        coveredKg = kg(item, "covered_kg"),
                        pendingKg = kg(item, "pending_kg"),
                        exceptionKg = kg(item, "exception_kg"))
                },
                exceptions = (0 until exceptions.length()).map { index ->
                    val item = exceptions.getJSONObject(index)
                    // pending is true only when the JSON value is the boolean true; a missing key,
                    // a string or a number gives false.
                    ExceptionRow(
                        slot = item.getString("slot"),
                        store = item.getString("store"),
                        dish = item.getString("dish"),
                        uncoveredKg = kg(item, "uncovered_kg"),
                        pending = item.opt("pending") == true)
                },
                observations = (0 until observations.length()).map { index ->
                    val item = observations.getJSONObject(index)
                    Observation(item.getString("time"), item.getInt("recorded"), item.getInt("zeros"))
                },
                expected = data.getInt("expected"))
        }

        /**
         * Missing, unparseable, infinite or NaN values become 0.0, so the result is never empty;
         * for example, 2.5 gives "2,500".
         */
        private fun kg(item: JSONObject, key: String): String {
            val value = item.optString(key).toDoubleOrNull()
                ?.takeIf { it.isFinite() }
                ?: 0.0
            // BigDecimal(value) keeps the double's exact binary value, and toPlainString avoids
            // exponent notation.
            val rounded = BigDecimal(value).setScale(3, RoundingMode.HALF_UP)
            // Keeps the sign of tiny negatives that round to zero: -0.0001 yields "-0,000", while
            // -0.0 gives "0,000" because it is not below 0.0.
            val sign = if (value < 0.0 && rounded.signum() == 0) "-" else ""
            return sign + rounded.toPlainString().replace('.', ',')
        }
    }
}
