/*
 * Forwards each no-argument call to the view model's resetOwnRole.
 */
package com.bravilia.aa.nativeapp

class ResetOwnRole(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.resetOwnRole()
    }
}
