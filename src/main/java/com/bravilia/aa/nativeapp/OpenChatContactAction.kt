/*
 * Wraps opening one contact as a no-argument callback on the model.
 */
package com.bravilia.aa.nativeapp

internal class OpenChatContactAction(
    private val model: SessionViewModel,
    private val contact: ChatContact,
) : () -> Unit {
    override fun invoke() = model.openChatContact(contact)
}
