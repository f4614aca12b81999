/*
 * Holds a user's culinary permissions. Editing a section needs manageSettings and the section in
 * allowedSections.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryAccess(
    val manageSettings: Boolean,
    val viewDishes: Boolean,
    val viewTrial: Boolean,
    val editShipment: Boolean = true,
    val allowedSections: Set<RolePermission> = emptySet(),
) {
    fun canEdit(section: RolePermission): Boolean = manageSettings && section in allowedSections

    companion object {
        /**
         * The constant predicate keeps every section for root and none otherwise. editShipment
         * stays true either way.
         */
        fun rootDefaults(root: Boolean) = CulinaryAccess(root, root, root, true, culinarySettingsSections.filterTo(mutableSetOf()) { root })
    }
}
