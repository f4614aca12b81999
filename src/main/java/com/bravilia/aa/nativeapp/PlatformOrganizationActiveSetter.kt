/*
 * Passes each Boolean it receives unchanged to SessionViewModel.setPlatformOrganizationActive,
 * adding no logic.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationActiveSetter(
    private val viewModel: SessionViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setPlatformOrganizationActive(value)
}
