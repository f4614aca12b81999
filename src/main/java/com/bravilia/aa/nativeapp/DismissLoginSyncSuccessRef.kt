/*
 * Turns a SessionViewModel into a no-argument callback that calls its dismissLoginSyncSuccess
 * method each time it is invoked.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissLoginSyncSuccessRef(target: Any) :
    FunctionReferenceImpl(0, target, SessionViewModel::class.java, "dismissLoginSyncSuccess", "dismissLoginSyncSuccess()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as SessionViewModel).dismissLoginSyncSuccess()
    }
}
