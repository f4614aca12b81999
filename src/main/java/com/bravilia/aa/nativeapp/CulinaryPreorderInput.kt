/*
 * Preorder form fields held as plain strings, including weight, day and time.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryPreorderInput(
    val store: String,
    val dish: String,
    val day: String,
    val time: String,
    val weight: String,
    val note: String
)
