/*
 * A function object that maps a store snapshot to its code string.
 */
package com.bravilia.aa.nativeapp

private object NoteForwardStoreCode : (StoreSnapshot) -> String {
    override fun invoke(store: StoreSnapshot): String = store.code
}
