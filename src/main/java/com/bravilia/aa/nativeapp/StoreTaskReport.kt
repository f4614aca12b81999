/*
 * Report state holding the marked entries, the photos and an editable flag, which default to no
 * photos and not editable.
 */
package com.bravilia.aa.nativeapp

data class StoreTaskReport(
    val marked: Set<String>,
    val photos: List<String> = emptyList(),
    val editable: Boolean = false,
)
