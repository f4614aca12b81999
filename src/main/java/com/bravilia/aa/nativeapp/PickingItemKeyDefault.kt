/*
 * Key function that yields null for every picking item, so no item gets a key.
 */
package com.bravilia.aa.nativeapp

private object PickingItemKeyDefault : Function1<PickingItem, Nothing?> {
    override fun invoke(item: PickingItem): Nothing? = null
}
