package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.emptyFlow

internal class AccountUpdatesObserver(private val viewModel: SessionViewModel) {
    /**
     * A null session returns at once; otherwise this suspends until the update flow ends,
     * discarding each value.
     */
    suspend operator fun invoke(session: Session?) {
        if (session != null) {
            accountUpdates(
                storefrontLocks = viewModel.storefrontLocks,
                profiles = session.profile,
                orders = emptyFlow(),
                inspection = viewModel.inspectionConnection(session),
                events = viewModel.chatFor(session),
                lastNotificationId = null,
            ).collect {}
        }
    }
}
