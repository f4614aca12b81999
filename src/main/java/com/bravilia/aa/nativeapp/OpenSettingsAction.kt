/*
 * Wraps the model's openSettings call as a reusable no-argument callback.
 */
package com.bravilia.aa.nativeapp

internal class OpenSettingsAction(private val receiver: SessionViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openSettings()
    }
}
