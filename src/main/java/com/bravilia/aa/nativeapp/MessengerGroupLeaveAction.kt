/*
 * Commits the leave-group dialog by calling the view model's leave method when invoked.
 */
package com.bravilia.aa.nativeapp

/** Leave-group dialog commit. */
internal class MessengerGroupLeaveAction(
    private val viewModel: SessionViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.leaveMessengerGroup() }
}
