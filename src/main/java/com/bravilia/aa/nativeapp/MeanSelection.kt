/*
 * Turns a mean selection, either a manual gram weight or a percent, into a change, returning null
 * when nothing differs from the current rule.
 */
package com.bravilia.aa.nativeapp

internal data class MeanSelection(
    val weight: String,
    val days: Int,
    val percent: Int?,
    val increase: Boolean,
    val manual: Boolean,
    val originalDays: Int,
    val cancelling: Boolean = false
) {
    /**
     * Only a manual entry whose weight fails to parse is invalid, and cancelling suppresses the
     * check.
     */
    val invalidWeight: Boolean get() = manual && !cancelling && culinaryMeanGrams(weight) == null

    fun change(rule: CulinaryMeanRule?): CulinaryMeanChange? {
        if (cancelling) return CulinaryMeanChange(0, null, 1)
        if (manual) {
            val grams = culinaryMeanGrams(weight) ?: return null
            val change = CulinaryMeanChange(null, grams, days)
            // If the rule already has these grams and the day count matches originalDays, null
            // means no change is sent.
            return if (rule?.grams == grams && days == originalDays) null else change
        }
        val percent = percent ?: return null
        val change = CulinaryMeanChange(percent, null, days)
        return if (rule?.percent == percent && days == originalDays) null else change
    }
}
