/*
 * Holds whether maintenance mode is on and the message to display.
 */
package com.bravilia.aa.nativeapp

data class MaintenanceStatus(
    val active: Boolean,
    val message: String,
)
