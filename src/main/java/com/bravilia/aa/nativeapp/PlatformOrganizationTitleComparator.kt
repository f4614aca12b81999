/*
 * Orders organizations by title ignoring case, comparing titles lowercased with the invariant root
 * locale.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationTitleComparator : Comparator<PlatformOrganization> {
    override fun compare(
        left: PlatformOrganization,
        right: PlatformOrganization
    ): Int = compareValues(left.title.lowercase(), right.title.lowercase())
}
