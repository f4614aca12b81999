/*
 * Parses typed weights and decodes a day's weight history, throwing IOException whenever the
 * server data disagrees with what was asked for.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.math.BigDecimal
import org.json.JSONObject

internal val kitchenWeightId = Regex("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")

/**
 * Accepts up to seven integer digits and up to three decimals, with a dot or comma as the
 * separator.
 */
private val kitchenWeightInput = Regex("[0-9]{1,7}(?:[.,][0-9]{1,3})?")

private val kitchenWeightLimit = BigDecimal("1000000")

fun kitchenProposedWeight(input: String): BigDecimal? {
    val raw = input.trim()
    if (!kitchenWeightInput.matches(raw)) return null
    val value = raw.replace(',', '.').toBigDecimalOrNull()
    // For example, "1000000,5" passes the pattern but becomes 1000000.5, which is above the limit,
    // so the result is null.
    return value?.takeIf { it <= kitchenWeightLimit }
}

internal fun decodeKitchenWeightHistory(
    data: JSONObject,
    day: String,
    organization: String,
): List<KitchenWeightChange> {
    val responseOrg = data.culinaryText("org_code")
    // A null org_code is allowed, but a differing day or organization throws.
    if (data.culinaryText("target_date") != day || responseOrg != null && responseOrg != organization) {
        invalidWeight()
    }
    val array = data.optJSONArray("rows") ?: invalidPlan()
    // More than 20,000 rows are rejected, and a repeated id anywhere in the list throws.
    if (array.length() > 20_000) invalidPlan()
    val ids = mutableSetOf<String>()
    return List(array.length()) { index ->
        val row = array.optJSONObject(index) ?: invalidPlan()
        KitchenWeightChange.decode(row, day).also { change ->
            if (!ids.add(change.id)) invalidWeight()
        }
    }
}

internal fun invalidWeight(): Nothing =
    throw IOException("Kitchen weight data does not match the requested record")
