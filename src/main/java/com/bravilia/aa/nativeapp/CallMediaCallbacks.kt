/*
 * Declares the events a media core reports: per-id descriptions, ICE candidates, connection states
 * and video tracks, plus camera switching, camera loss and screen-share stop.
 */
package com.bravilia.aa.nativeapp

import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Where a media core reports to.
 */
interface CallMediaCallbacks {
    fun onDescription(id: String, description: ChatCallDescription)
    fun onIce(id: String, candidate: ChatCallCandidate)
    fun onConnection(id: String, state: PeerConnection.PeerConnectionState)
    fun onVideo(id: String, track: VideoTrack?)
    fun onCameraSwitched(success: Boolean)
    fun onCameraLost()
    fun onScreenShareStopped()
}
