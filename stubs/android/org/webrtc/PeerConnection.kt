// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load under
// Robolectric: only the members the app calls. Calls signal over the server; no media flows.
package org.webrtc

import java.util.UUID

/**
 * One peer of a call. Descriptions follow the offer/answer states of the library (an answer
 * applied to a local offer, or a local answer to a remote one, connects the peer) and each local
 * description gathers one host candidate carrying its ICE credentials; no media is sent.
 */
class PeerConnection internal constructor(
    private var configuration: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(uri: String) = Builder(listOf(uri))

            @JvmStatic fun builder(urls: List<String>) = Builder(urls.toList())
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) = Unit
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver) = Unit
    }

    private var signaling = SignalingState.STABLE
    private var connection = PeerConnectionState.NEW
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var ufrag = fragment()
    private val senders = mutableListOf<RtpSender>()
    private var recording = true

    fun signalingState(): SignalingState = signaling

    fun connectionState(): PeerConnectionState = connection

    fun setConfiguration(config: RTCConfiguration): Boolean {
        if (signaling == SignalingState.CLOSED) return false
        configuration = config
        return true
    }

    /** The next offer carries new ICE credentials. */
    fun restartIce() {
        // Only the ufrag changes, and no onRenegotiationNeeded fires; in the library an ICE
        // restart also renews the ICE password and raises renegotiation.
        ufrag = fragment()
    }

    fun setAudioRecording(recording: Boolean) {
        this.recording = recording
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        check(signaling != SignalingState.CLOSED) { "PeerConnection is closed." }
        return RtpSender(track).also { senders += it }
    }

    /**
     * The candidate is never applied; the result depends only on whether a remote description is
     * set and the peer is open.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = remote != null && signaling != SignalingState.CLOSED

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (signaling == SignalingState.CLOSED) return observer.onCreateFailure("PeerConnection is closed.")
        // The observer is answered synchronously on the caller's thread, while the library calls
        // back later on its signaling thread.
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        // Only have-remote-offer is accepted, though the library also answers from
        // have-local-pranswer.
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
            return observer.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_REMOTE_OFFER }
            SessionDescription.Type.ROLLBACK -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_LOCAL_OFFER }
            // Provisional answers always fail here, though the library accepts them.
            SessionDescription.Type.PRANSWER -> null
        } ?: return observer.onSetFailure("Failed to set local ${sdp.type.name.lowercase()} sdp: Called in wrong state: $signaling")
        local = if (sdp.type == SessionDescription.Type.ROLLBACK) null else sdp
        signal(next)
        observer.onSetSuccess()
        if (sdp.type == SessionDescription.Type.ROLLBACK) return
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val mid = sdp.description.lineSequence().firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: "0"
        this.observer.onIceCandidate(IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag $ufrag"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        // Connection is reported at once, with no ICE checks or DTLS; ICE goes straight to
        // CONNECTED with no CHECKING step.
        if (sdp.type == SessionDescription.Type.ANSWER) connect()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_LOCAL_OFFER }
            SessionDescription.Type.ROLLBACK -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_REMOTE_OFFER }
            SessionDescription.Type.PRANSWER -> null
        } ?: return observer.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: Called in wrong state: $signaling")
        remote = if (sdp.type == SessionDescription.Type.ROLLBACK) null else sdp
        signal(next)
        observer.onSetSuccess()
        // No onTrack or onAddStream fires for the remote media, unlike the library.
        if (sdp.type == SessionDescription.Type.ANSWER) connect()
    }

    fun dispose() {
        if (signaling == SignalingState.CLOSED) return
        signaling = SignalingState.CLOSED
        connection = PeerConnectionState.CLOSED
        senders.clear()
    }

    private fun signal(next: SignalingState) {
        if (next == signaling) return
        signaling = next
        observer.onSignalingChange(next)
    }

    private fun connect() {
        if (connection == PeerConnectionState.CONNECTED) return
        connection = PeerConnectionState.CONNECTING
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        connection = PeerConnectionState.CONNECTED
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    /**
     * The description is fixed: one Opus and one VP8 section with no DTLS fingerprint, whatever
     * the constraints or added tracks.
     */
    private fun sdp(): String = listOf(
        "v=0",
        "o=- ${sessionId} 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0 1",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111",
        "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:$ufrag",
        "a=ice-pwd:$password",
        "a=mid:0",
        "a=sendrecv",
        "a=rtpmap:111 opus/48000/2",
        "m=video 9 UDP/TLS/RTP/SAVPF 96",
        "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:$ufrag",
        "a=ice-pwd:$password",
        "a=mid:1",
        "a=sendrecv",
        "a=rtpmap:96 VP8/90000",
    ).joinToString("\r\n", postfix = "\r\n")

    private val sessionId = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    private val password = UUID.randomUUID().toString().replace("-", "")

    private companion object {
        fun fragment() = UUID.randomUUID().toString().take(8)
    }
}
