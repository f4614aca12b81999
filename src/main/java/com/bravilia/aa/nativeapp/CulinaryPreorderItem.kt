/*
 * Pairs a preorder row with an optional draft and whether it can open.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryPreorderItem(
    val row: CulinaryPreorder,
    val draft: CulinaryPreorderDraft?,
    val canOpen: Boolean
)
