/*
 * Callback that passes a chat text id to the model to retry sending it.
 */
package com.bravilia.aa.nativeapp

internal class RetryChatTextAction(private val model: SessionViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        model.retryChatText(id)
    }
}
