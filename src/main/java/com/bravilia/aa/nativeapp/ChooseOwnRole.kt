/*
 * Forwards each call, with its role string, to chooseOwnRole.
 */
package com.bravilia.aa.nativeapp

class ChooseOwnRole(private val viewModel: SessionViewModel) : Function1<String, Unit> {
    override fun invoke(role: String) {
        viewModel.chooseOwnRole(role)
    }
}
