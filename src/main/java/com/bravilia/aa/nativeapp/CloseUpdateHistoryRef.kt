/*
 * Turns a SessionViewModel into a no-argument callback that calls its closeUpdateHistory method on
 * every invocation.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseUpdateHistoryRef(target: Any) :
    FunctionReferenceImpl(0, target, SessionViewModel::class.java, "closeUpdateHistory", "closeUpdateHistory()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as SessionViewModel).closeUpdateHistory()
    }
}
