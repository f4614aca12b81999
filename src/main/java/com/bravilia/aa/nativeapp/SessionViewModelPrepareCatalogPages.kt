/*
 * Maps each screen to its account-home session, or to null when there is no session or its profile
 * cannot search.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun accountSearchSessions(
    screens: Flow<SessionScreen>,
): Flow<Session?> = screens.map { current ->
    current.accountHome
        ?.session
        ?.takeIf { session -> session.profile.canSearch }
}
