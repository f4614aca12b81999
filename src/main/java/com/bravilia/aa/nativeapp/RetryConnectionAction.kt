/*
 * Wraps the model's retryConnection call as a reusable no-argument callback.
 */
package com.bravilia.aa.nativeapp

internal class RetryConnectionAction(private val receiver: SessionViewModel) : () -> Unit {
    override fun invoke() {
        receiver.retryConnection()
    }
}
