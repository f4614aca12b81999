/*
 * Selects one fixed store in the illiquids history, by its code, when invoked.
 */
package com.bravilia.aa.nativeapp

internal class SelectStoreAction(
    private val model: SessionViewModel,
    private val store: IlliquidsHistoryStore,
) : () -> Unit {
    override fun invoke() {
        model.selectIlliquidsHistoryStore(store.code)
    }
}
