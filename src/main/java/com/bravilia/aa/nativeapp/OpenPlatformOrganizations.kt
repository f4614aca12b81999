/*
 * Forwards each no-argument call to the view model's openPlatformOrganizations.
 */
package com.bravilia.aa.nativeapp

class OpenPlatformOrganizations(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.openPlatformOrganizations()
    }
}
