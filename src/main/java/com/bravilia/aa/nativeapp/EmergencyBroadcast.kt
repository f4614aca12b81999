/*
 * Immutable value with a broadcast's id, title, message and sender, compared by all four fields.
 */
package com.bravilia.aa.nativeapp

data class EmergencyBroadcast(
    val id: Long,
    val title: String,
    val message: String,
    val sender: String,
)
