/*
 * A function object that maps an illiquids history store to its code.
 */
package com.bravilia.aa.nativeapp

private object StoreCodeGetter : (IlliquidsHistoryStore) -> String {
    override fun invoke(store: IlliquidsHistoryStore): String = store.code
}
