/*
 * Calling this object asks SessionViewModel to open platform organization creation.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationCreationOpener(
    private val viewModel: SessionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openPlatformOrganizationCreation()
}
