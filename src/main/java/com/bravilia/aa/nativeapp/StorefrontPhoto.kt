/*
 * Identifies one photo by report, index and path.
 */
package com.bravilia.aa.nativeapp

data class StorefrontPhoto(
    val report: String,
    val index: Int,
    val path: String,
    val capturedAt: String,
    val local: Boolean = false,
) {
    /**
     * Joins report and index, so report "r1" with index 2 gives "r1/2".
     */
    val key: String
        get() = "$report/$index"
}
