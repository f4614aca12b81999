/*
 * Boolean callback that forwards each toggle to the model as the enabled state of one fixed
 * permission.
 */
package com.bravilia.aa.nativeapp

internal class RolePermissionToggle(
    private val model: SessionViewModel,
    private val permission: RolePermission,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        model.setRolePermission(permission, enabled)
    }
}
