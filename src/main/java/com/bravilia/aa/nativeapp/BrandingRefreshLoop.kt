/*
 * Refreshes branding for one session once at the start, then once for each channel signal, until
 * the channel is closed.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel

internal class BrandingRefreshLoop(
    private val model: SessionViewModel,
    private val session: Session,
    private val branding: Channel<Unit>,
) {
    suspend fun run() {
        model.refreshBranding(session)
        for (refresh in branding) {
            model.refreshBranding(session)
        }
    }
}
