/*
 * Closed set of four panel states, each carrying an EmergencyAdminEntry; only Editor allows the
 * entry to be null.
 */
package com.bravilia.aa.nativeapp

sealed interface EmergencyAdminPanel {
    data class Editor(val entry: EmergencyAdminEntry?) : EmergencyAdminPanel
    data class Readers(val entry: EmergencyAdminEntry) : EmergencyAdminPanel
    data class Menu(val entry: EmergencyAdminEntry) : EmergencyAdminPanel
    data class Delete(val entry: EmergencyAdminEntry) : EmergencyAdminPanel
}
