/*
 * Holds one reader's id, name, read time and optional avatar URL.
 */
package com.bravilia.aa.nativeapp

data class EmergencyReader(
    val id: String,
    val name: String,
    val readAt: String,
    val avatarUrl: String? = null,
)
