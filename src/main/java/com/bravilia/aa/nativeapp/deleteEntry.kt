/*
 * Deletes by id the entry held in a Delete panel; any other panel kind fails the cast.
 */
package com.bravilia.aa.nativeapp

internal suspend fun EmergencyAdministration.deleteEntry(panel: EmergencyAdminPanel): Boolean =
    delete((panel as EmergencyAdminPanel.Delete).entry.id)
