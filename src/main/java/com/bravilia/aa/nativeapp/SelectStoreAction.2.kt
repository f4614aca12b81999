package com.bravilia.aa.nativeapp

private class SelectStoreAction(
    private val model: SessionViewModel,
    private val store: StoreSnapshot
) : () -> Unit {
    /**
     * Selects the store by its code with no filter argument.
     */
    override fun invoke() {
        model.selectIlliquidsStore(store.code)
    }
}
