/*
 * Forwards each title string unchanged to SessionViewModel.setPlatformOrganizationTitle, with no
 * checks of its own.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationTitleSetter(
    private val viewModel: SessionViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setPlatformOrganizationTitle(value)
}
