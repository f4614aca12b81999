/*
 * Passes a setting field id and its new value unchanged to
 * SessionViewModel.setPlatformOrganizationSetting.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationSettingSetter(
    private val viewModel: SessionViewModel
) : (String, String) -> Unit {
    override fun invoke(fieldId: String, value: String) =
        viewModel.setPlatformOrganizationSetting(fieldId, value)
}
