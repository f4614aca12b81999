/*
 * Forwards each no-argument call to the view model's closeMaintenanceAdministration.
 */
package com.bravilia.aa.nativeapp

class CloseMaintenanceAdministration(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeMaintenanceAdministration()
    }
}
