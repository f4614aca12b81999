/*
 * Turns a SessionViewModel into a no-argument callback that calls its acknowledgeLoginSync method
 * each time it is invoked.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class AcknowledgeLoginSyncRef(target: Any) :
    FunctionReferenceImpl(0, target, SessionViewModel::class.java, "acknowledgeLoginSync", "acknowledgeLoginSync()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as SessionViewModel).acknowledgeLoginSync()
    }
}
