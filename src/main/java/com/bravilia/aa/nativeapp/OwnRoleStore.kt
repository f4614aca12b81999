/*
 * Pairs a store code with its display title for role selection.
 */
package com.bravilia.aa.nativeapp

data class OwnRoleStore(
    val code: String,
    val title: String,
)
