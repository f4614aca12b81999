/*
 * Holds a conflicting draft and whether resolving it is under way.
 */
package com.bravilia.aa.nativeapp

data class CulinaryConflict(
    val draft: CulinaryDraft,
    val resolving: Boolean = false,
)
