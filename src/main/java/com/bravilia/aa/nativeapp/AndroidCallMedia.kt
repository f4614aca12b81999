/*
 * Manages WebRTC media for a call with several remote peers: one microphone audio track and one
 * camera video track, or a screen-capture track swapped onto the video senders, are attached to a
 * PeerConnection per remote id. Offers, answers and ICE restarts go through prepare, receive and
 * restartIce, each run under that peer's Mutex, and their results leave through callbacks. Android
 * and WebRTC events are re-posted onto scope and checked against the current state (the Peer
 * instance in peers, cameraGeneration, closed), so events from replaced or stopped objects are
 * dropped. routeAudio switches the AudioManager into communication mode, and close releases every
 * native object and restores the audio state captured at construction.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class AndroidCallMedia(
    private val context: Context,
    private val scope: CoroutineScope,
    private val callbacks: CallMediaCallbacks,
    iceServers: List<ChatCallIceServer>,
) {
    /**
     * One audio device module is created per instance; the factory is built on it, and close
     * releases it only after the factory is disposed.
     */
    private val audioDeviceModule = AndroidRtc.audioDeviceModule(context)
    private val factory = AndroidRtc.factory(audioDeviceModule)
    val egl: EglBase.Context = AndroidRtc.egl.eglBaseContext
    /**
     * Replaced by refreshIceServers, but only read by configuration(), so new servers reach a
     * connection only when it is created or when restartIce reconfigures it.
     */
    private var servers = iceServers.toWebRtcServers()
    private val constraints = MediaConstraints()
    private val audioSource = factory.createAudioSource(constraints)
    /**
     * Starts muted; only setMicrophone enables it.
     */
    private val audio = factory.createAudioTrack("aa-voice", audioSource).apply {
        setEnabled(false)
    }
    /**
     * The false argument marks this as a non-screencast source; screen sharing creates its own
     * source with true.
     */
    private val videoSource = factory.createVideoSource(false)
    val video = factory.createVideoTrack("aa-camera", videoSource).apply { setEnabled(false) }
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val devices = AndroidCallDevices(context, audioManager)
    /**
     * Audio mode, device, speaker and SCO flags are captured once here, before any routing, and
     * close writes them back only if routeAudio ran.
     */
    private val audioMode = audioManager.mode
    private val previousDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audioManager.communicationDevice
    } else {
        null
    }
    private val previousSpeaker = audioManager.isSpeakerphoneOn
    private val previousBluetooth = audioManager.isBluetoothScoOn
    private var audioRouted = false
    private var closed = false
    private var microphone = false
    private var camera: CameraVideoCapturer? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var cameraName: String? = null
    private var texture: SurfaceTextureHelper? = null
    private var screen: ScreenCapture? = null
    private var switchingCamera = false
    /**
     * Bumped by startCamera and stopCamera; camera and switch handlers capture it so events from
     * an earlier capturer are ignored.
     */
    private var cameraGeneration = 0
    var frontCamera = true
        private set
    val canSwitchCamera: Boolean
        get() = otherCamera() != null
    /**
     * Keyed by remote id; current() compares instances, so a Peer replaced during an offer
     * collision stops acting.
     */
    private val peers = mutableMapOf<String, Peer>()

    private class Peer(
        val connection: PeerConnection,
        val observer: Observer,
        val negotiation: Mutex,
        val videoSender: RtpSender,
    ) {
        // Set after any local description is published, whether offer or answer, so prepare never
        // sends a second initial offer.
        var offerStarted = false
        // Null means candidates must wait: no remote description has been applied yet, one is
        // being applied, or an ICE restart is pending.
        var remoteIce: Set<String>? = null
        // Blocks further non-forced restarts until the connection reports CONNECTED.
        var restartRequested = false
        val candidates = ArrayDeque<ChatCallCandidate>()
    }

    private class ScreenCapture(
        val capturer: ScreenCapturerAndroid,
        val texture: SurfaceTextureHelper,
        val source: VideoSource,
        val track: VideoTrack,
    ) {
        /**
         * The capturer is stopped before its texture and source are released; a failing
         * stopCapture is swallowed so the rest of disposal still runs.
         */
        fun dispose() {
            track.setEnabled(false)
            runCatching { capturer.stopCapture() }
            capturer.dispose()
            texture.dispose()
            track.dispose()
            source.dispose()
        }
    }

    // Falls back to a public STUN server when no ICE servers were supplied.
    private fun List<ChatCallIceServer>.toWebRtcServers(): List<PeerConnection.IceServer> =
        map { it.webRtcServer() }.ifEmpty {
            if ("https://api.example".startsWith("http://127.0.0.1:")) {
                emptyList()
            } else {
                listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
            }
        }

    /**
     * consent is the MediaProjection permission result; the check throws if the call is closed or
     * a share is already running.
     */
    fun startScreenShare(consent: Intent) {
        check(!closed && screen == null)
        val texture =
            SurfaceTextureHelper.create("aa-call-screen", egl)
                ?: error("Screen texture unavailable")
        val source = factory.createVideoSource(true)
        val track = factory.createVideoTrack("aa-screen", source)
        // lateinit because the projection callback must compare against the capturer that is built
        // from that same callback.
        lateinit var capturer: ScreenCapturerAndroid
        val callback =
            object : MediaProjection.Callback() {
                override fun onStop() {
                    scope.launch {
                        // A stop from an older share, after the capturer was replaced or cleared,
                        // produces no callback.
                        if (screen?.capturer == capturer) {
                            callbacks.onScreenShareStopped()
                        }
                    }
                }

                override fun onCapturedContentResize(width: Int, height: Int) {
                    scope.launch {
                        if (screen?.capturer != capturer ||
                            width <= 0 ||
                            height <= 0
                        ) {
                            return@launch
                        }
                        runCatching {
                            // Capture follows the new content size at 15 fps; if it cannot be
                            // changed, the share is reported as stopped.
                            capturer.changeCaptureFormat(width, height, 15)
                        }.onFailure {
                            callbacks.onScreenShareStopped()
                        }
                    }
                }
            }
        capturer = ScreenCapturerAndroid(consent, callback)
        // Stored before capture starts so the failure path can find and dispose it through
        // stopScreenShare.
        screen = ScreenCapture(capturer, texture, source, track)
        try {
            val metrics = context.resources.displayMetrics
            // On Android R and later the maximum window bounds are used; on older versions the
            // display metrics size is used.
            val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getSystemService(WindowManager::class.java)
                    .maximumWindowMetrics
                    .bounds
            } else {
                null
            }
            capturer.initialize(texture, context, source.capturerObserver)
            capturer.startCapture(
                bounds?.width() ?: metrics.widthPixels,
                bounds?.height() ?: metrics.heightPixels,
                15,
            )
            // Every existing peer's video sender is switched to the screen track without taking
            // ownership; peers created later pick the screen track in peer().
            peers.values.forEach {
                check(it.videoSender.setTrack(track, false)) { "Screen sender unavailable" }
            }
        } catch (error: RuntimeException) {
            // Rolls back everything, including senders already switched, then rethrows to the
            // caller.
            stopScreenShare()
            throw error
        }
    }

    /**
     * Does nothing when no share is active; senders are pointed back at the camera track before
     * the screen track is disposed.
     */
    fun stopScreenShare() {
        val capture = screen ?: return
        screen = null
        capture.track.setEnabled(false)
        peers.values.forEach { it.videoSender.setTrack(video, false) }
        capture.dispose()
    }

    /**
     * Creates the peer if needed and publishes an offer only if asked and none was started; for
     * example, a second prepare(id, true) does nothing.
     */
    suspend fun prepare(id: String, offer: Boolean) {
        val peer = peer(id)
        peer.negotiation.withLock {
            if (offer && !peer.offerStarted && current(id, peer)) {
                publishDescription(id, peer, offer = true)
            }
        }
    }

    fun refreshIceServers(iceServers: List<ChatCallIceServer>) {
        servers = iceServers.toWebRtcServers()
    }

    /**
     * Without force the peer must already exist, have no restart pending, and be DISCONNECTED or
     * FAILED; a CONNECTING peer returns early. With force the peer is created if missing and any
     * pending local offer is rolled back.
     */
    suspend fun restartIce(id: String, force: Boolean = false) {
        val peer = peers[id] ?: if (force) peer(id) else return
        peer.negotiation.withLock {
            if (!current(id, peer) || !force && peer.restartRequested) return
            val connectionState = peer.connection.connectionState()
            if (!force &&
                connectionState != PeerConnection.PeerConnectionState.DISCONNECTED &&
                connectionState != PeerConnection.PeerConnectionState.FAILED
            ) {
                return
            }
            if (force &&
                peer.connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
            ) {
                // A ROLLBACK with an empty SDP drops the unanswered local offer so the connection
                // returns to STABLE.
                applyDescription(
                    peer.connection,
                    SessionDescription(SessionDescription.Type.ROLLBACK, ""),
                    local = true,
                )
            }
            // Checked again because the rollback suspends, and the peer may have been replaced or
            // the state changed meanwhile.
            if (!current(id, peer) ||
                peer.connection.signalingState() != PeerConnection.SignalingState.STABLE
            ) {
                return
            }
            // Reapplying the configuration lets servers from refreshIceServers take effect before
            // new candidates are gathered.
            check(peer.connection.setConfiguration(configuration())) { "ICE configuration rejected" }
            peer.connection.restartIce()
            // Remote candidates are queued until the answer to this restart offer supplies the new
            // ufrags.
            peer.remoteIce = null
            peer.restartRequested = true
            publishDescription(id, peer, offer = true)
        }
    }

    suspend fun receive(
        id: String,
        description: ChatCallDescription,
        yieldToOffer: Boolean,
    ) {
        // Answers are accepted only while a local offer is pending; stray answers are ignored.
        val first = peer(id)
        first.negotiation.withLock {
            if (!current(id, first)) return
            val state = first.connection.signalingState()
            if (!description.offer && state != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                return
            }
            // On colliding offers, the yielding side drops its own connection and starts over.
            val peer = if (description.offer && state != PeerConnection.SignalingState.STABLE) {
                if (!yieldToOffer ||
                    state != PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                ) {
                    return
                }
                // Clears the remote video for this id before its connection is disposed and
                // rebuilt.
                callbacks.onVideo(id, null)
                remove(id)
                // The new peer shares the mutex held by this block, so the lock stays valid, and
                // inherits the candidates queued so far.
                peer(id, negotiation = first.negotiation).also {
                    it.candidates.addAll(first.candidates)
                }
            } else {
                first
            }
            val type =
                if (description.offer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
            // Candidates arriving while the description is applied are queued instead of added.
            peer.remoteIce = null
            applyDescription(
                peer.connection,
                SessionDescription(type, description.sdp),
                local = false,
            )
            if (!current(id, peer)) return
            // Collects every ufrag in the SDP; for example, a line "a=ice-ufrag:ab12" contributes
            // "ab12".
            val fragments =
                description.sdp.lineSequence()
                    .filter { it.startsWith("a=ice-ufrag:") }
                    .map { it.substringAfter(':').trim() }
                    .toSet()
            peer.remoteIce = fragments
            // Queued candidates that match the new ufrags are added; the rest are discarded when
            // the queue is cleared.
            peer.candidates
                .filter { candidate -> matches(candidate, fragments) }
                .forEach { peer.connection.addIceCandidate(it.toIce()) }
            peer.candidates.clear()
            // An applied remote offer is answered right away.
            if (description.offer) publishDescription(id, peer, offer = false)
        }
    }

    /**
     * Creates and sets the local description, checking after each suspension that the peer is
     * still current, so a removed or replaced peer never publishes.
     */
    private suspend fun publishDescription(id: String, peer: Peer, offer: Boolean) {
        val description = createDescription(peer.connection, offer)
        if (!current(id, peer)) return
        applyDescription(peer.connection, description, local = true)
        if (!current(id, peer)) return
        peer.offerStarted = true
        callbacks.onDescription(id, ChatCallDescription(offer, description.description))
    }

    /**
     * Adds the candidate at once only after a remote description with a matching ufrag; otherwise
     * it is queued, and past 128 queued entries new candidates are dropped.
     */
    fun receive(id: String, candidate: ChatCallCandidate) {
        val peer = peer(id)
        val fragments = peer.remoteIce
        if (fragments != null && matches(candidate, fragments)) {
            peer.connection.addIceCandidate(candidate.toIce())
        } else if (peer.candidates.size < 128) {
            peer.candidates.addLast(candidate)
        }
    }

    /**
     * A candidate without a ufrag, or an SDP with no ufrag lines, always matches; otherwise the
     * ufrag must be in the set, so "x" fails against {"y"}.
     */
    private fun matches(candidate: ChatCallCandidate, fragments: Set<String>): Boolean {
        val expected = candidate.iceUfrag
        return expected == null || fragments.isEmpty() || expected in fragments
    }

    fun setMicrophone(enabled: Boolean) {
        // Kept so connections created later start with the same recording flag.
        microphone = enabled
        audio.setEnabled(enabled)
        peers.values.forEach { it.connection.setAudioRecording(enabled) }
    }

    fun deviceOptions(kind: CallDeviceKind) = devices.options(kind)

    fun cameraForFlutterIndex(index: Int) = devices.cameraForFlutterIndex(index)

    /**
     * Null keeps the current input and reports success; an unknown id returns false without
     * changing anything.
     */
    fun chooseMicrophone(id: String?): Boolean {
        if (id == null) return true
        val microphone = devices.microphone(id) ?: return false
        audioDeviceModule.setPreferredInputDevice(microphone)
        return true
    }

    @Suppress("DEPRECATION")
    fun routeAudio(id: String?): Boolean {
        val selected = id?.let(devices::output)
        if (id != null && selected == null) return false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Mode and the flag are set before the device step, so close restores the mode even when
        // that step returns false.
        audioRouted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val route = selected ?: devices.output("earpiece") ?: run {
                audioManager.clearCommunicationDevice()
                return true
            }
            if (!audioManager.setCommunicationDevice(route)) return false
        } else {
            if (id == "bluetooth") {
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            } else if (audioManager.isBluetoothScoOn) {
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            }
            audioManager.isSpeakerphoneOn = id == "speaker"
        }
        return true
    }

    /**
     * Does nothing if a camera runs or the call is closed; it prefers the requested name, then the
     * last used name, then a front camera, then any camera, and throws when none exists.
     */
    fun startCamera(preferredCamera: String? = null) {
        if (camera != null || closed) return
        val enumerator = devices.cameraEnumerator()
        val names = enumerator.deviceNames
        val name =
            preferredCamera?.takeIf { it in names }
                ?: cameraName?.takeIf { it in names }
                ?: names.firstOrNull { enumerator.isFrontFacing(it) }
                ?: names.firstOrNull()
                ?: error("Camera unavailable")
        // Incremented before the capturer exists so its event handler is bound to this start only.
        val generation = ++cameraGeneration
        val capturer =
            enumerator.createCapturer(
                name,
                object : CameraVideoCapturer.CameraEventsHandler {
                    override fun onCameraError(description: String) = cameraLost(generation)

                    override fun onCameraDisconnected() = cameraLost(generation)

                    override fun onCameraFreezed(description: String) = cameraLost(generation)

                    override fun onCameraClosed() {}

                    override fun onCameraOpening(cameraName: String) {}

                    override fun onFirstFrameAvailable() {}
                },
            ) ?: error("Camera unavailable")
        // Stored before initialization so stopCamera can release the capturer if a later step
        // throws.
        camera = capturer
        cameraEnumerator = enumerator
        cameraName = name
        frontCamera = enumerator.isFrontFacing(name)
        try {
            val surfaceTextureHelper =
                SurfaceTextureHelper.create("aa-call-camera", egl)
                    ?: error("Camera texture unavailable")
            texture = surfaceTextureHelper
            capturer.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)
            capturer.startCapture(1280, 720, 30)
            video.setEnabled(true)
        } catch (error: RuntimeException) {
            stopCamera()
            throw error
        }
    }

    /**
     * True means a switch was started and its result arrives through onCameraSwitched; false means
     * no camera, no opposite-facing camera, a closed call or a switch already running.
     */
    fun switchCamera(): Boolean {
        val capturer = camera ?: return false
        val selected = otherCamera() ?: return false
        if (closed || switchingCamera) return false
        switchingCamera = true
        val generation = cameraGeneration
        val handler =
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    scope.launch {
                        // Ignored if stopCamera or a restart ran since the switch began, because
                        // either bumps the generation.
                        if (generation != cameraGeneration || !switchingCamera) return@launch
                        switchingCamera = false
                        cameraName = selected
                        frontCamera = isFrontCamera
                        callbacks.onCameraSwitched(true)
                    }
                }

                override fun onCameraSwitchError(description: String) {
                    scope.launch {
                        if (generation != cameraGeneration || !switchingCamera) return@launch
                        // cameraName still holds the previous device, since it changes only on
                        // success, so the restart reopens the camera that was in use.
                        stopCamera()
                        runCatching { startCamera() }
                            .onSuccess { callbacks.onCameraSwitched(false) }
                            .onFailure { callbacks.onCameraLost() }
                    }
                }
            }
        try {
            capturer.switchCamera(handler, selected)
        } catch (_: RuntimeException) {
            // A synchronous failure takes the same recovery path as an asynchronous one.
            handler.onCameraSwitchError("Unable to switch capture device")
        }
        return true
    }

    /**
     * Picks the first device facing the other way from frontCamera; null when the camera is
     * stopped.
     */
    private fun otherCamera(): String? {
        val enumerator = cameraEnumerator ?: return null
        return enumerator.deviceNames.firstOrNull {
            if (frontCamera) enumerator.isBackFacing(it) else enumerator.isFrontFacing(it)
        }
    }

    private fun cameraLost(generation: Int) {
        scope.launch {
            // Events are ignored during a switch, because the switch handler already handles its
            // own failure.
            if (closed || camera == null || generation != cameraGeneration || switchingCamera) {
                return@launch
            }
            stopCamera()
            callbacks.onCameraLost()
        }
    }

    fun stopCamera() {
        // Invalidates pending camera and switch events; cameraName is kept so the next startCamera
        // reopens the same device.
        cameraGeneration += 1
        switchingCamera = false
        video.setEnabled(false)
        val capturer = camera
        camera = null
        cameraEnumerator = null
        if (capturer != null) {
            runCatching { capturer.stopCapture() }
            capturer.dispose()
        }
        texture?.dispose()
        texture = null
    }

    /**
     * The disposed connection's observer then fails currentPeer, so its late events are dropped.
     */
    fun remove(id: String) {
        peers.remove(id)?.connection?.dispose()
    }

    @Suppress("DEPRECATION")
    fun close() {
        if (closed) return
        closed = true
        stopScreenShare()
        stopCamera()
        peers.keys.toList().forEach(::remove)
        audio.dispose()
        video.dispose()
        audioSource.dispose()
        videoSource.dispose()
        factory.dispose()
        audioDeviceModule.release()
        if (audioRouted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Restores the previous communication device, or clears the forced device if there
                // was none or it cannot be set.
                val routed = previousDevice != null && audioManager.setCommunicationDevice(previousDevice)
                if (!routed) audioManager.clearCommunicationDevice()
            } else {
                // SCO is toggled only when its state differs from the one captured at
                // construction.
                if (previousBluetooth != audioManager.isBluetoothScoOn) {
                    if (previousBluetooth) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = previousBluetooth
                }
                audioManager.isSpeakerphoneOn = previousSpeaker
            }
            audioManager.mode = audioMode
        }
    }

    /**
     * True only while open and while this exact Peer instance is stored for the id.
     */
    private fun current(id: String, peer: Peer) = !closed && peers[id] === peer

    private fun configuration(): PeerConnection.RTCConfiguration {
        return PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
    }

    /**
     * Returns the existing peer for the id; otherwise creates one, throwing if the call is closed.
     * negotiation lets a replacement reuse the lock its caller already holds.
     */
    private fun peer(id: String, negotiation: Mutex? = null): Peer {
        peers[id]?.let { return it }
        check(!closed)
        lateinit var peer: Peer
        val observer = Observer(id)
        val connection =
            checkNotNull(factory.createPeerConnection(configuration(), observer)) {
                "Peer unavailable"
            }
        connection.setAudioRecording(microphone)
        connection.addTrack(audio, listOf("app-stream"))
        // A peer created during a screen share sends the screen track from the start.
        val outgoingVideo = screen?.track ?: video
        val videoSender = connection.addTrack(outgoingVideo, listOf("app-stream"))
        peer =
            Peer(
                connection,
                observer,
                negotiation ?: Mutex(),
                videoSender,
            )
        peers[id] = peer
        return peer
    }

    /**
     * Each Peer has its own Observer, so events from a replaced connection fail currentPeer even
     * when the id is the same.
     */
    private inner class Observer(val id: String) : PeerConnection.Observer {
        fun currentPeer(): Peer? = peers[id]?.takeIf { !closed && it.observer === this }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        override fun onDataChannel(channel: DataChannel) = Unit

        override fun onRenegotiationNeeded() = Unit

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            scope.launch {
                val peer = currentPeer() ?: return@launch
                // Reaching CONNECTED re-arms non-forced ICE restarts.
                if (state == PeerConnection.PeerConnectionState.CONNECTED) peer.restartRequested = false
                callbacks.onConnection(id, state)
            }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            scope.launch {
                if (currentPeer() != null) {
                    callbacks.onIce(
                        id,
                        ChatCallCandidate(
                            description = candidate.sdp,
                            mid = candidate.sdpMid,
                            line = candidate.sdpMLineIndex,
                        ),
                    )
                }
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // Non-video tracks are ignored; the cast runs on the WebRTC callback thread before the
            // work is posted to scope.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            scope.launch {
                if (currentPeer() != null) callbacks.onVideo(id, track)
            }
        }
    }
}
