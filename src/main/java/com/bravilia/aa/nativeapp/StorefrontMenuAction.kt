/*
 * Describes one menu entry: its icon glyph, label, destructive flag and click handler.
 */
package com.bravilia.aa.nativeapp

internal data class StorefrontMenuAction(
    val icon: Char,
    val title: String,
    val destructive: Boolean = false,
    val open: () -> Unit,
)
