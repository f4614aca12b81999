/*
 * Calling this object asks SessionViewModel to reload the platform organization editor.
 */
package com.bravilia.aa.nativeapp

internal class PlatformOrganizationEditorReloader(
    private val viewModel: SessionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.reloadPlatformOrganizationEditor()
}
