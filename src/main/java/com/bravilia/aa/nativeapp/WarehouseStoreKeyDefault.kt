/*
 * Key function that yields null for every store, so no store gets a key.
 */
package com.bravilia.aa.nativeapp

private object WarehouseStoreKeyDefault : Function1<PickingStore, Nothing?> {
    override fun invoke(item: PickingStore): Nothing? = null
}
