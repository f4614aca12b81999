/*
 * One-argument callable reference bound to a SessionViewModel that passes its Boolean on to
 * setWarehouseTab.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetWarehouseTab(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SessionViewModel::class.java, "setWarehouseTab", "setWarehouseTab(Z)V", 0), Function1<Boolean, Unit> {
    /**
     * The cast throws ClassCastException if the receiver is not a SessionViewModel.
     */
    override fun invoke(p0: Boolean) = (receiver as SessionViewModel).setWarehouseTab(p0)
}
