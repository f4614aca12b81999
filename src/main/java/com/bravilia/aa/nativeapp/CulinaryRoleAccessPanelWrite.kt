/*
 * Saves proposed permission changes through the view model and mirrors them in Compose state. On
 * success the role's rights absorb the proposal and pending changes clear; an AuthException sets
 * failed, and sets unsupported only for status 404. busy is reset either way.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableState

private suspend fun writeCulinaryRoleAccessPanel(
    model: SessionViewModel,
    session: Session,
    role: CulinaryRoleAccess,
    proposed: Map<RolePermission, Boolean>,
    roles: MutableState<List<CulinaryRoleAccess>>,
    changes: MutableState<Map<RolePermission, Boolean>>,
    failed: MutableState<Boolean>,
    unsupported: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        model.writeCulinaryRoleAccess(session, role, proposed)
        roles.value = roles.value.map {
            // Map addition lets a proposed entry override the existing right for the same
            // permission.
            if (it.role == role.role) it.copy(rights = it.rights + proposed) else it
        }
        changes.value = emptyMap()
    } catch (error: AuthException) {
        failed.value = true
        unsupported.value = error.statusCode == 404
    } finally {
        busy.value = false
    }
}
