/*
 * No-argument callback that asks the session model to open the messenger group panel.
 */
package com.bravilia.aa.nativeapp

internal class OpenMessengerGroupAction(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() {
        model.openMessengerGroupPanel()
    }
}
