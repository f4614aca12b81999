/*
 * Forwards each no-argument call to the view model's openRolePermissions.
 */
package com.bravilia.aa.nativeapp

class OpenRolePermissions(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.openRolePermissions()
    }
}
