/*
 * Saves the title and message from an editor panel, passing the entry's id, or null when the panel
 * holds no entry, and returns save's result.
 */
package com.bravilia.aa.nativeapp

internal suspend fun EmergencyAdministration.saveFromPanel(
    panel: EmergencyAdminPanel,
    title: String,
    message: String,
): Boolean {
    // The panel must be an Editor, or this cast throws ClassCastException.
    val current = (panel as EmergencyAdminPanel.Editor).entry
    return save(
        current?.id,
        title,
        message,
    )
}
