/*
 * Pairs a maintenance message with the session it was shown for.
 */
package com.bravilia.aa.nativeapp

data class MaintenanceNotice(
    val session: Session,
    val message: String,
)
