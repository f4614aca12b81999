/*
 * Drains checks until the channel closes, running an app update check only while this session's
 * Home screen is shown, and passing that screen's offline flag.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel

internal suspend fun checkAppUpdatesOnChannel(
    checks: Channel<Unit>,
    viewModel: SessionViewModel,
    session: Session,
) {
    for (check in checks) {
        (viewModel.mutableScreen.value as? SessionScreen.Home)
            ?.takeIf { it.session === session }
            ?.let { viewModel.checkAppUpdate(session, it.offline) }
    }
}
