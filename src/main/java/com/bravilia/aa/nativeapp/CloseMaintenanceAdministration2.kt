/*
 * Forwards each call to closeMaintenanceAdministration, as the other close adapter does.
 */
package com.bravilia.aa.nativeapp

class CloseMaintenanceAdministrationSecondary(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeMaintenanceAdministration()
    }
}
