/*
 * Callback that opens one storefront version in the session model, passing only the report's id.
 */
package com.bravilia.aa.nativeapp

internal class OpenStorefrontVersionAction(
    private val model: SessionViewModel,
    private val version: StorefrontReport,
) : () -> Unit {
    override fun invoke() {
        model.openStorefrontVersion(version.id)
    }
}
