/*
 * Wraps the session model's storefront refresh as a no-argument callback.
 */
package com.bravilia.aa.nativeapp

internal class RefreshStorefrontsAction(
    private val model: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        model.refreshStorefronts()
    }
}
