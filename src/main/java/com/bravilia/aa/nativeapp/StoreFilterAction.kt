/*
 * A filter callback for one store. WithPhoto opens that store's gallery, and any other filter
 * selects the store with that filter.
 */
package com.bravilia.aa.nativeapp

internal class StoreFilterAction(
    private val model: SessionViewModel,
    private val store: StoreSnapshot
) : (IlliquidsFilter) -> Unit {
    override fun invoke(filter: IlliquidsFilter) {
        if (filter == IlliquidsFilter.WithPhoto) model.openIlliquidsGallery(store.code)
        else model.selectIlliquidsStore(store.code, filter)
    }
}
