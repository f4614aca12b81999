/*
 * Forwards each call, with its draft string, to setMaintenanceDraft.
 */
package com.bravilia.aa.nativeapp

class SetMaintenanceDraft(private val viewModel: SessionViewModel) : Function1<String, Unit> {
    override fun invoke(draft: String) {
        viewModel.setMaintenanceDraft(draft)
    }
}
