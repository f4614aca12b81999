/*
 * Calling this object asks SessionViewModel to refresh the platform organizations.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationsRefresher(
    private val viewModel: SessionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshPlatformOrganizations()
}
