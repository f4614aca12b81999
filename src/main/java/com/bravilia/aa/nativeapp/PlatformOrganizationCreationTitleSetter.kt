/*
 * Forwards each title string unchanged to SessionViewModel.updatePlatformOrganizationTitle, with
 * no checks of its own.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationCreationTitleSetter(
    private val viewModel: SessionViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updatePlatformOrganizationTitle(value)
}
