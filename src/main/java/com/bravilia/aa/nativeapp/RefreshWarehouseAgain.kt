/*
 * Callable reference bound to a SessionViewModel, whose invoke runs refreshWarehouse, the same
 * target as RefreshWarehouse.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshWarehouseAgain(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SessionViewModel::class.java, "refreshWarehouse", "refreshWarehouse()V", 0), Function0<Unit> {
    /**
     * The cast throws ClassCastException if the receiver is not a SessionViewModel.
     */
    override fun invoke() = (receiver as SessionViewModel).refreshWarehouse()
}
