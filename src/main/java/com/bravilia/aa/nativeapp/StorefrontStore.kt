/*
 * Wraps a store snapshot with front and position counts, exposing its code and title.
 */
package com.bravilia.aa.nativeapp

data class StorefrontStore(
    val source: StoreSnapshot,
    val fronts: Int,
    val positions: Long,
) {
    val code: String get() = source.code
    val title: String get() = source.title
}
