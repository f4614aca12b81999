/*
 * Forwards each code string unchanged to SessionViewModel.updatePlatformOrganizationCode, with no
 * checks of its own.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationCodeSetter(
    private val viewModel: SessionViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updatePlatformOrganizationCode(value)
}
