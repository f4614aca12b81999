/*
 * Starts account-update observation only for a non-null session; null does nothing.
 */
package com.bravilia.aa.nativeapp

private suspend fun observeSessionIfPresent(
    viewModel: SessionViewModel,
    session: Session?
) {
    session?.let {
        viewModel.observeAccountUpdates(it)
    }
}
