/*
 * Pairs a session with a network only when both are non-null and online is true; otherwise returns
 * null.
 */
package com.bravilia.aa.nativeapp

import android.net.Network

private class SessionNetworkPairing
    : suspend (Session?, Boolean, Network?) -> Pair<Session, Network>? {
    override suspend fun invoke(session: Session?, online: Boolean, network: Network?): Pair<Session, Network>? =
        if (session != null && online && network != null) session to network else null
}
