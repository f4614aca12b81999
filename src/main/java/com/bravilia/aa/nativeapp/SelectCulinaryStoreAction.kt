package com.bravilia.aa.nativeapp

/**
 * The store is fixed at construction, and only its code reaches the model.
 */
private class SelectCulinaryStoreAction(
    private val model: SessionViewModel,
    private val store: CulinaryStore
) : () -> Unit {
    override fun invoke() {
        model.selectCulinaryStore(store.code)
    }
}
