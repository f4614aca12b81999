/*
 * Shared rules for mean adjustments: which periods, percentages and durations are offered, who may
 * adjust or view them, and how weights are parsed. A bad server value throws the invalid-response
 * failure.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import org.json.JSONObject

internal val culinaryMeanPeriods = listOf(CulinarySlot.Morning, CulinarySlot.Afternoon)
internal val culinaryMeanPercentages = listOf(10, 20, 30, 50, 70, 100)
internal val culinaryMeanDurations = listOf(1, 2, 3, 4, 5, 10)
/**
 * Decoding also accepts 40 and 60, though they are not offered for choosing.
 */
internal val readableMeanPercentages = culinaryMeanPercentages + listOf(40, 60)

internal val Profile.canAdjustCulinaryMeans get() = isOrganizationRoot || role == "systemAnalyst"
internal val Session.canViewCulinaryMeans get() = profile.canAdjustCulinaryMeans && !culinarySession.isNullOrBlank()

internal fun culinaryMeanGrams(input: String): Long? {
    val value = input.trim().replace(',', '.')
    if (!value.matches(Regex("[0-9]{1,9}(?:\\.[0-9]{1,3})?"))) return null
    // "1,5" becomes 1.5 and then 1500. At most three decimals keeps this exact, and nine whole
    // digits fit in a Long.
    return BigDecimal(value).movePointRight(3).longValueExact()
}

/**
 * A JSON null gives null. A negative or non-numeric value throws.
 */
internal fun JSONObject.meanWeight(key: String) = if (isNull(key)) null else opt(key).toString().toBigDecimalOrNull()?.takeIf { it.signum() >= 0 } ?: invalidMeanBoard()

internal fun invalidMeanBoard(): Nothing = throw AuthException(AuthFailure.InvalidResponse)
