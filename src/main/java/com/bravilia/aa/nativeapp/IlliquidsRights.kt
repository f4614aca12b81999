/*
 * Holds rights flags; applyReadRights copies acrossStores and ANDs canEdit into stored access.
 */
package com.bravilia.aa.nativeapp

internal data class IlliquidsRights(
    val acrossStores: Boolean,
    val canEdit: Boolean,
    val showReportButtons: Boolean = true,
)
