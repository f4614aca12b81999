/*
 * Selects one fixed store in the illiquids history together with the filter passed at call time.
 */
package com.bravilia.aa.nativeapp

internal class SelectStoreFilterAction(
    private val model: SessionViewModel,
    private val store: IlliquidsHistoryStore,
) : (IlliquidsFilter) -> Unit {
    override fun invoke(next: IlliquidsFilter) {
        model.selectIlliquidsHistoryStore(
            store.code,
            next,
        )
    }
}
