/*
 * Turns WebRTC's callback-based SDP calls into suspend functions. Each builds an SdpObserver whose
 * success or failure callback for its own kind of operation resumes the coroutine once; the
 * callbacks for the other kind are ignored. Failures become an IllegalStateException carrying
 * WebRTC's message, or a fixed text when that message is null.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Sets [description] as the local or remote description; resumes once WebRTC accepts it, throws when it refuses. */
internal suspend fun applyDescription(connection: PeerConnection, description: SessionDescription, local: Boolean) =
    suspendCancellableCoroutine<Unit> { continuation ->
        val observer = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) = Unit
            override fun onCreateFailure(error: String?) = Unit
            override fun onSetSuccess() {
                // The isActive check keeps a late callback from resuming a continuation that was
                // already cancelled or resumed.
                if (continuation.isActive) continuation.resume(Unit)
            }
            override fun onSetFailure(error: String?) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error ?: "Description rejected"))
            }
        }
        if (local) connection.setLocalDescription(observer, description) else connection.setRemoteDescription(observer, description)
    }

/** Creates an offer or, for [offer] false, an answer on [connection]; throws when WebRTC cannot. */
internal suspend fun createDescription(connection: PeerConnection, offer: Boolean): SessionDescription =
    suspendCancellableCoroutine { continuation ->
        val observer = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                if (!continuation.isActive) return
                // A success callback with a null description is treated as a failure, so callers
                // always get a non-null SessionDescription.
                if (description == null) continuation.resumeWithException(IllegalStateException("No description")) else continuation.resume(description)
            }
            override fun onCreateFailure(error: String?) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error ?: "Description not created"))
            }
            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) = Unit
        }
        // Empty MediaConstraints, so no extra offer or answer options are passed.
        if (offer) connection.createOffer(observer, MediaConstraints()) else connection.createAnswer(observer, MediaConstraints())
    }
