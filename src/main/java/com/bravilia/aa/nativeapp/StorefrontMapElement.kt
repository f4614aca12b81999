/*
 * Describes one map element: kind, rectangle and optional number and shelf details.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Rect

/** One immutable storefront map element. */
data class StorefrontMapElement(
    val id: Int,
    val number: String?,
    val name: String,
    val kind: StorefrontMapKind,
    val rect: Rect,
    val shelves: Int?,
    val length: String?,
    val icon: String?,
) {
    /**
     * Number "12" with name "Milk" gives "12 · Milk"; a null number gives the name alone.
     */
    val title: String get() = number?.let { "$it · $name" } ?: name
}
