/*
 * Turns a SessionViewModel into a no-argument callback that calls its dismissNoteCreated method
 * each time it is invoked.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissNoteCreatedRef(target: Any) :
    FunctionReferenceImpl(0, target, SessionViewModel::class.java, "dismissNoteCreated", "dismissNoteCreated()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as SessionViewModel).dismissNoteCreated()
    }
}
