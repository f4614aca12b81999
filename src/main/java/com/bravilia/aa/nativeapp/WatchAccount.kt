/*
 * Suspends until the screen no longer shows this session as account home, then cancels owner.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

internal suspend fun SessionViewModel.watchAccount(
    owner: Job?,
    session: Session,
) {
    mutableScreen.first { it.isNotAccountSession(session) }
    owner?.cancel()
}
