/*
 * Wraps the model's syncCatalogFromHome call as a reusable no-argument callback.
 */
package com.bravilia.aa.nativeapp

internal class SyncCatalogFromHomeAction(private val receiver: SessionViewModel) : () -> Unit {
    override fun invoke() {
        receiver.syncCatalogFromHome()
    }
}
