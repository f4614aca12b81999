/*
 * Forwards each no-argument call to the view model's reloadOwnRoleStores.
 */
package com.bravilia.aa.nativeapp

class ReloadOwnRoleStores(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.reloadOwnRoleStores()
    }
}
