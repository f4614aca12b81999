/*
 * Forwards each database string unchanged to SessionViewModel.updatePlatformOrganizationDatabase,
 * with no checks of its own.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationDatabaseSetter(
    private val viewModel: SessionViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updatePlatformOrganizationDatabase(value)
}
