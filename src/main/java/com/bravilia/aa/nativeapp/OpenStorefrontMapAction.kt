/*
 * Wraps the session model's storefront map opening as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

internal class OpenStorefrontMapAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.openStorefrontMap()
    }
}
