/*
 * Forwards each no-argument call to the view model's reloadMaintenanceAdministration.
 */
package com.bravilia.aa.nativeapp

class ReloadMaintenanceAdministration(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.reloadMaintenanceAdministration()
    }
}
