/*
 * Drives the storefront account-update stream for one session, passing its profile, inspection
 * connection, chat and notes with no report-date requests.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.emptyFlow

internal class AccountUpdatesObserver(private val viewModel: SessionViewModel) {
    suspend operator fun invoke(session: Session?) {
        // A null session returns at once.
        if (session != null) {
            // The empty collect only keeps the stream running, suspending until it completes or is
            // cancelled.
            viewModel.storefrontLocks.accountUpdates(
                profile = session.profile,
                reportDateRequests = emptyFlow(),
                positionLocks = viewModel.inspectionConnection(session),
                chat = viewModel.chatFor(session),
                notes = viewModel.notesFor(session),
            ).collect {}
        }
    }
}
