/*
 * One-argument callable reference bound to a SessionViewModel that passes its String on to
 * setWarehouseQuery.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetWarehouseQuery(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SessionViewModel::class.java, "setWarehouseQuery", "setWarehouseQuery(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * The cast throws ClassCastException if the receiver is not a SessionViewModel.
     */
    override fun invoke(p0: String) = (receiver as SessionViewModel).setWarehouseQuery(p0)
}
