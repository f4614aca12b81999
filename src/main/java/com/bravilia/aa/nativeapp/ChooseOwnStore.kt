/*
 * Forwards each call, with a nullable store, to chooseOwnStore.
 */
package com.bravilia.aa.nativeapp

class ChooseOwnStore(private val viewModel: SessionViewModel) : Function1<String?, Unit> {
    override fun invoke(store: String?) {
        viewModel.chooseOwnStore(store)
    }
}
