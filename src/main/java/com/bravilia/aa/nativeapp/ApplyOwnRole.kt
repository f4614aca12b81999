/*
 * Forwards each no-argument call to the view model's applyOwnRole.
 */
package com.bravilia.aa.nativeapp

class ApplyOwnRole(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.applyOwnRole()
    }
}
