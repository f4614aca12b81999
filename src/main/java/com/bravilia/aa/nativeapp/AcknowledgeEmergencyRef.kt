/*
 * Turns a SessionViewModel into a (Long) -> Unit callback that passes each Long it receives to
 * acknowledgeEmergency.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class AcknowledgeEmergencyRef(target: Any) :
    FunctionReferenceImpl(1, target, SessionViewModel::class.java, "acknowledgeEmergency", "acknowledgeEmergency(J)V", 0),
    (Long) -> Unit {
    override fun invoke(p1: Long) {
        (receiver as SessionViewModel).acknowledgeEmergency(p1)
    }
}
