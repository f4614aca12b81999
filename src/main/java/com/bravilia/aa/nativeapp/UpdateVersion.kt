/*
 * Parses a major.minor.patch string, with an optional dash suffix, into a version that sorts by
 * number and then by suffix rank.
 */
package com.bravilia.aa.nativeapp

internal data class UpdateVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val rank: Long
) : Comparable<UpdateVersion> {
    /**
     * Fields are compared in order, so 1.2.3-beta.2 sorts below 1.2.3, whose rank is
     * Long.MAX_VALUE.
     */
    override fun compareTo(other: UpdateVersion): Int = compareValuesBy(
        this,
        other,
        UpdateVersion::major,
        UpdateVersion::minor,
        UpdateVersion::patch,
        UpdateVersion::rank
    )

    companion object {
        // Only the whole trimmed string matches, and suffix parts are letters or digits joined by
        // dots or dashes.
        private val pattern = Regex("""([0-9]+)[.]([0-9]+)[.]([0-9]+)(?:-([A-Za-z0-9]+(?:[.-][A-Za-z0-9]+)*))?""")
        private val suffixNumber = Regex("""[0-9]+$""")

        fun parse(input: String): UpdateVersion? {
            val result = pattern.matchEntire(input.trim()) ?: return null
            val groups = result.groupValues
            // Digits too large for Int make parse return null.
            val major = groups[1].toIntOrNull() ?: return null
            val minor = groups[2].toIntOrNull() ?: return null
            val patch = groups[3].toIntOrNull() ?: return null
            val suffix = groups[4]
            // A version without a suffix ranks above any suffixed one of the same number
            val rank = if (suffix.isEmpty()) {
                Long.MAX_VALUE
            } else {
                // The rank is the suffix's trailing digits, so rc.7 or rc7 give 7, while beta
                // gives 0.
                suffixNumber.find(suffix)?.value?.toIntOrNull()?.toLong() ?: 0L
            }
            return UpdateVersion(major, minor, patch, rank)
        }
    }
}
