/*
 * Runs one call at a time for the bound chat account. It covers outgoing calls, incoming
 * invitations, joining rooms, WebRTC media, in-call chat, invites, kicks and screen sharing. UI
 * actions and socket events come in through public methods, and coroutines on `scope` do the slow
 * work. Each path checks that the Active it captured is still `active` before it touches shared
 * state, because those coroutines can outlive the call. All the UI sees is one MessengerCallState
 * flow, replaced by copy on each change. A call starts in activate and is torn down only through
 * end, fail or clear, which reset the state and cancel that call's jobs.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * `settings` supplies the saved device per CallDeviceKind and a saved camera index, and `scope`
 * runs every timer and signalling coroutine started here.
 */
class MessengerCalls(
    internal val context: Context,
    private val scope: CoroutineScope,
    private val settings: MobileSettingsStore) {
    /**
     * Per-call record whose identity matters: async work compares its captured instance with
     * `active`, so a call that was ended or replaced is simply ignored. clear() cancels every job
     * it holds.
     */
    internal class Active(
        val transport: ChatCallTransport,
        val room: String,
    ) {
        /**
         * Stays null until join builds it; while it is null, receive queues events and most
         * controls return early.
         */
        var media: AndroidCallMedia? = null
        /**
         * Events received before the join finished or during socket recovery; receive caps it at
         * 256 entries and fails the call on overflow.
         */
        val waiting = ArrayDeque<ChatCallEvent>()
        /**
         * Id source for in-call chat lines; append increments it before use, so the first line
         * gets 1.
         */
        var nextMessage = 0L
        /**
         * The 45 s no-answer job started by activate.
         */
        var timeout: Job? = null
        // Runs while a joined call waits for the socket to come back.
        var recoveryDeadline: Job? = null
        /**
         * The resume job started by bind; end() hands it to finishCall so that leaving waits for
         * it.
         */
        var recoveryRequest: Job? = null
        /**
         * Delayed ICE restart per peer id, started on DISCONNECTED and cancelled by any later
         * state change or a Left event.
         */
        val iceRestarts = mutableMapOf<String, Job>()
        /**
         * True once CallProjectionService has been started; stopProjectionService resets it and
         * stops the service only when it is set.
         */
        var screenService = false
        /**
         * 5 s watchdog for the projection service; while it is non-null, the ready receiver knows
         * a start is still awaited.
         */
        var screenServiceTimeout: Job? = null
        /**
         * Set by beginScreenConsent, then cleared when consent is declined or sharing stops.
         */
        var priorScreenMedia: PriorCallMedia? = null
        /**
         * User id to the job that tracks a still-ringing invitation. A non-empty map stops the
         * no-answer timeout and stops closeIfEmpty from closing the call.
         */
        val pendingInvites = mutableMapOf<String, Job>()
        /**
         * User id to a token object for an invite request in flight; sendInvite compares by
         * identity, so only the latest submission for that user is resolved.
         */
        val sendingInvites = mutableMapOf<String, Any>()
        /**
         * Ids with a kick under way; a duplicate add returns false, so kick ignores a second
         * request.
         */
        val removing = mutableSetOf<String>()
        /**
         * Lets claimInitialMicrophone answer true only once per call.
         */
        var initialMicrophoneRequested = false
    }

    // Camera and microphone state before screen sharing began, restored when it stops.
    internal data class PriorCallMedia(val camera: Boolean, val microphone: Boolean)

    /**
     * The account chat whose socket carries signalling; binding a different one clears any call or
     * invite.
     */
    private var owner: AccountChat? = null
    internal var active: Active? = null
    /**
     * The call waiting for screen-capture consent; while set, going to the background does not end
     * that call.
     */
    private var pendingScreenConsent: Active? = null
    /**
     * App visibility: it decides between ringtone and notification, and whether a call may keep
     * running.
     */
    private var foreground = false

    /**
     * 45 s expiry of the shown incoming invitation.
     */
    private var expiry: Job? = null
    /**
     * Ringtone playing for an invitation shown while the app is visible.
     */
    private var ring: Ringtone? = null
    /**
     * Single source of the UI state; every change assigns a new copy, so collectors see each
     * update.
     */
    internal val mutableState =
            MutableStateFlow(MessengerCallState())
    val state: StateFlow<MessengerCallState> = mutableState.asStateFlow()

    /**
     * Each real change re-presents any incoming invite, so it moves between ringtone and system
     * notification. When the app hides, a call with the projection service running keeps going
     * with its camera off, and a call awaiting screen consent is left alone. Any other call is
     * ended.
     */
    fun foreground(available: Boolean) {
        if (foreground != available) {
            foreground = available
            mutableState.value.incoming?.let(::presentInvite)
            if (!available) {
                active?.let { call ->
                    if (call.screenService) {
                        // Screen sharing goes on in the background; the camera is turned off.
                        mutableState.value.current?.let { view ->
                            if (view.camera) camera(false)
                        }
                    } else if (pendingScreenConsent != call) {
                        end()
                    }
                }
            }
        }
    }

    /**
     * Moving to another chat clears the previous chat's call or invite first. A call that lost its
     * socket (deadline set, no resume request yet) is resumed with the newly bound chat.
     */
    fun bind(chat: AccountChat) {
        if (owner != chat) {
            clear()
            owner = chat
        }
        active?.let { call ->
            if (call.recoveryDeadline != null && call.recoveryRequest == null) {
                resume(call, chat)
            }
        }
    }

    /**
     * Acts only for the current owner. When the connection dropped during a joined call, the call
     * is kept and put into recovery. Otherwise everything is cleared, and a disconnect error is
     * shown only if a call or invite existed and the app is visible.
     */
    fun unbind(chat: AccountChat, connectionLost: Boolean = false) {
        if (owner == chat) {
            // Recovery applies only to a lost connection while the current view is joined; an
            // unjoined call or a plain unbind takes the clearing path below.
            val recoverableCall = active
                .takeIf { connectionLost && it != null && mutableState.value.current?.joined == true }
            if (recoverableCall != null) {
                // Keep WebRTC peers alive during the short socket gap.
                recoverableCall.recoveryRequest?.cancel()
                recoverableCall.recoveryRequest = null
                recoverableCall.iceRestarts.values.forEach(Job::cancel)
                recoverableCall.iceRestarts.clear()
                recoverableCall.waiting.clear()
                // Dropping the tokens makes any later sendInvite result for them return early,
                // since its identity check no longer matches.
                recoverableCall.sendingInvites.clear()
                // Only the first loss starts the deadline, so repeated unbinds during the gap do
                // not extend the 15 s window.
                if (recoverableCall.recoveryDeadline == null) {
                    recoverableCall.recoveryDeadline = scope.launch {
                        delay(15_000)
                        // fail does nothing if the call was ended or replaced within the 15 s.
                        fail(recoverableCall, R.string.messenger_call_disconnected)
                    }
                }
                return
            }
            // Read before clear() resets the state that holds this information.
            val hadCall = active != null || mutableState.value.incoming != null
            clear()
            owner = null
            if (connectionLost && hadCall && foreground) {
                showError(R.string.messenger_call_disconnected)
            }
        }
    }

    /**
     * Only one call or invite at a time, and only while visible. Callees are the conversation
     * members minus the own actor, with the name falling back to the id. They are shown as pending
     * for 45 s right away, before the room exists.
     */
    fun start(conversation: ChatConversation) {
        if (!foreground || active != null || mutableState.value.incoming != null) return
        val transport = owner?.let(::ChatCallTransport) ?: run {
            showError(R.string.messenger_call_unavailable)
            return
        }
        val selected = conversation.members
            .filter { it.id != transport.actor }
            .map { ChatCallMember(it.id, it.name ?: it.id, it.avatar) }
        if (selected.isEmpty()) {
            showError(R.string.messenger_call_unavailable)
            return
        }
        // The same uuid names the room "conf_<uuid>" and is passed to runStart.
        val uuid = UUID.randomUUID()
        val call = activate(transport, "conf_" + uuid, conversation.title, selected)
        // The UI already shows the call because activate replaced the state; runStart does the
        // network work.
        scope.launch { runStart(transport, conversation, uuid, call) }
    }

    /**
     * The title prefers the inviter's name, then the invite topic, then the generic call title.
     * activate also clears the invitation and its ringtone before join runs asynchronously.
     */
    fun answer() {
        val invite = mutableState.value.incoming ?: return
        val transport = owner?.let(::ChatCallTransport) ?: return
        if (!foreground || active != null) return
        val call = activate(
            transport,
            invite.room,
            invite.member?.name ?: invite.topic ?: context.getString(R.string.messenger_call_title))
        scope.launch { join(call) }
    }

    /**
     * A notification for the call already open just restores it from minimized. Otherwise it shows
     * an invitation without a member. Such invitations are cleared rather than declined on expiry,
     * and receive replaces them with any real invitation.
     */
    fun openNotifiedInvitation(chat: AccountChat, room: String) {
        if (owner != chat) return
        active?.let { call ->
            if (call.room == room) {
                setMinimized(false)
                return
            }
            // An open call is never replaced by a notification.
            if (active != null) return
        }
        if (mutableState.value.incoming != null) return
        showInvitation(ChatCallEvent(ChatCallEventKind.Invitation, room, null))
    }

    /**
     * Rejoins the conference linked from a chat message. Passing the message to join makes a
     * failure show the history error instead of the generic one.
     */
    fun openHistory(message: ChatMessage) {
        val conference = message.callHistoryLink() ?: return
        if (!foreground || active != null || mutableState.value.incoming != null) return
        val transport = owner?.let(::ChatCallTransport) ?: run {
            showError(R.string.messenger_call_unavailable)
            return
        }
        // Only the conference that belongs to this message can be joined.
        if (conference.room != "conf_" + message.id) {
            showError(R.string.messenger_call_history_unavailable)
            return
        }
        val call = activate(
            transport,
            conference.room,
            conference.title ?: context.getString(R.string.messenger_call_title))
        scope.launch { join(call, message) }
    }

    /**
     * The invite is cleared locally even without a transport, so the UI always drops it; the
     * decline is sent only when an owner exists.
     */
    fun decline() {
        val invite = mutableState.value.incoming ?: return
        val transport = owner?.let(::ChatCallTransport)
        clearInvite()
        transport?.let { scope.launch { declineCall(it, invite) } }
    }

    /**
     * clear() resets the state synchronously; leaving the room happens afterwards in finishCall.
     */
    fun end() {
        val call = active ?: return
        val required = call.recoveryRequest
        // Detached first so that clear() does not cancel it.
        call.recoveryRequest = null
        clear()
        scope.launch { finishCall(required, call) }
    }

    /**
     * Both minimizing and restoring close the chat panel, the people panel and the invite
     * directory.
     */
    fun setMinimized(minimized: Boolean) {
        val call = active ?: return
        if (active != call) return
        mutableState.value.current?.let { view ->
            mutableState.value = mutableState.value.copy(
                current = view.copy(
                    minimized = minimized,
                    chatOpen = false,
                    peopleOpen = false,
                    inviteCandidates = null))
        }
    }

    fun dismissError() {
        mutableState.value = mutableState.value.copy(error = null)
    }

    /**
     * Answers true exactly once for the active call's room; repeats and other rooms get false.
     */
    fun claimInitialMicrophone(room: String): Boolean {
        val call = active?.takeIf { it.room == room && !it.initialMicrophoneRequested }
            ?: return false
        call.initialMicrophoneRequested = true
        return true
    }

    /**
     * Enabling needs RECORD_AUDIO, while disabling is always allowed. publish = false lets
     * stopScreenShare restore both devices and then publish once.
     */
    fun microphone(
        enabled: Boolean,
        publish: Boolean = true,
    ) {
        val call = active ?: return
        val media = call.media ?: return
        if (enabled && !permission(Manifest.permission.RECORD_AUDIO)) {
            showError(R.string.messenger_call_microphone_permission)
            return
        }
        media.setMicrophone(enabled)
        if (this.active == call) {
            mutableState.value.current?.let { view ->
                mutableState.value = mutableState.value.copy(
                    current = view.copy(microphone = enabled))
            }
        }
        if (publish) publishMedia(call)
    }

    /**
     * Toggles between the "speaker" route and the saved non-speaker device, where null means the
     * default route. When off, it targets "speaker". When on with a saved "bt1", it tries
     * routeAudio("bt1"), and if that fails it falls back to routeAudio(null). In both cases the
     * flag ends false because the target is not "speaker". Exceptions count as failure.
     */
    fun speaker() {
        val call = active ?: return
        val media = call.media ?: return
        val view = mutableState.value.current ?: return
        val preferred = settings.callDevice(CallDeviceKind.Speaker)?.takeIf { it != "speaker" }
        // A saved device equal to "speaker" is ignored here, so turning the speaker off never
        // routes back to it.
        val targetId = if (!view.speaker) "speaker" else preferred
        val switched = runCatching {
            media.routeAudio(targetId) ||
                (view.speaker && media.routeAudio(null))
        }.getOrDefault(false)
        if (switched) {
            if (active == call) {
                mutableState.value.current?.let { state ->
                    mutableState.value = mutableState.value.copy(
                        current = state.copy(speaker = targetId == "speaker"))
                }
            }
        } else {
            showError(R.string.messenger_call_speaker_failed)
        }
    }

    /**
     * One section per CallDeviceKind in enum order. A kind whose options throw gets an empty list,
     * and the camera's selection comes from preferredCamera, the others' from settings.
     */
    internal fun callDevices(): List<CallDeviceSection> {
        val media = active?.media ?: return emptyList()
        return CallDeviceKind.entries.map { kind ->
            val options = runCatching { media.deviceOptions(kind) }.getOrDefault(emptyList())
            val selected = if (kind == CallDeviceKind.Camera) {
                preferredCamera(media)
            } else {
                settings.callDevice(kind)
            }
            CallDeviceSection(kind, options, selected)
        }
    }

    /**
     * The camera choice is only checked against the listed options and saved; it takes effect the
     * next time camera(true) reads preferredCamera. Nothing is saved when the check or routing
     * fails or throws.
     */
    fun chooseDevice(kind: CallDeviceKind, id: String) {
        val call = active ?: return
        val media = call.media ?: return
        val success = runCatching {
            when (kind) {
                CallDeviceKind.Microphone -> media.chooseMicrophone(id)
                CallDeviceKind.Camera -> media.deviceOptions(kind).any { it.id == id }
                CallDeviceKind.Speaker -> media.routeAudio(id)
            }
        }.getOrDefault(false)
        if (!success) {
            showError(R.string.messenger_call_device_failed)
            return
        }
        settings.saveCallDevice(kind, id)
        if (kind == CallDeviceKind.Speaker && active == call) {
            mutableState.value.current?.let { view ->
                mutableState.value = mutableState.value.copy(
                    current = view.copy(speaker = id == "speaker"))
            }
        }
    }

    /**
     * The saved camera id wins; otherwise the saved flutterCallCameraIndex is mapped through
     * media, and a failing mapping yields null for the default camera.
     */
    private fun preferredCamera(media: AndroidCallMedia): String? =
        settings.callDevice(CallDeviceKind.Camera)
            ?: settings.flutterCallCameraIndex()
                ?.let { index -> runCatching { media.cameraForFlutterIndex(index) }.getOrNull() }

    /**
     * Enabling needs CAMERA permission. A RuntimeException from starting or stopping shows the
     * camera error and leaves the view unchanged. When the camera is off, the view gets no local
     * video and canSwitchCamera is false.
     */
    fun camera(
        enabled: Boolean,
        publish: Boolean = true,
    ) {
        val call = active ?: return
        val media = call.media ?: return
        if (enabled && !permission(Manifest.permission.CAMERA)) {
            showError(R.string.messenger_call_camera_permission)
            return
        }
        try {
            if (enabled) {
                media.startCamera(preferredCamera(media))
            } else {
                media.stopCamera()
            }
            if (this.active == call) {
                mutableState.value.current?.let { view ->
                    mutableState.value = mutableState.value.copy(
                        current = view.copy(
                            camera = enabled,
                            frontCamera = media.frontCamera,
                            canSwitchCamera = enabled && media.canSwitchCamera,
                            switchingCamera = false,
                            localVideo = media.video.takeIf { enabled },
                        ))
                }
            }
            if (publish) publishMedia(call)
        } catch (_: RuntimeException) {
            showError(R.string.messenger_call_camera_failed)
        }
    }

    /**
     * Returns true when the caller should launch the consent dialog. This needs a visible, joined
     * call with no other consent pending and no projection service already running.
     */
    fun beginScreenConsent(): Boolean {
        val call = active ?: return false
        val view = mutableState.value.current ?: return false
        if (!foreground || !view.joined || pendingScreenConsent != null || call.screenService) {
            return false
        }
        pendingScreenConsent = call
        // Remembered so that camera and microphone can be restored when sharing stops.
        call.priorScreenMedia = PriorCallMedia(
            camera = view.camera,
            microphone = view.microphone,
        )
        if (active == call) {
            mutableState.value.current?.let { state ->
                mutableState.value = mutableState.value.copy(
                    current = state.copy(screenConsentPending = true))
            }
        }
        return true
    }

    /**
     * A null intent means consent was declined. Otherwise the foreground CallProjectionService is
     * started with a receiver, and capture begins only when the service reports code 1 on the main
     * thread. pendingScreenConsent is cleared first, so a second result is ignored, while
     * screenConsentPending stays true in the view until sharing starts or stops.
     */
    fun completeScreenConsent(consent: Intent?) {
        val call = pendingScreenConsent ?: return
        pendingScreenConsent = null
        val media = call.media
        // The call may have ended or been replaced during the consent dialog.
        if (media == null || active != call) return
        if (consent == null) {
            // The user declined consent; nothing has been changed yet.
            call.priorScreenMedia = null
            if (active == call) {
                mutableState.value.current?.let { view ->
                    mutableState.value = mutableState.value.copy(
                        current = view.copy(screenConsentPending = false))
                }
            }
            return
        }

        val readyHandler = Handler(Looper.getMainLooper())
        // The projection service reports through this receiver once it has started.
        val ready = object : ResultReceiver(readyHandler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // Late or duplicate reports are ignored: after the timeout or a stop,
                // screenServiceTimeout is null or screenService is false.
                if (
                    active != call ||
                        !call.screenService ||
                        call.screenServiceTimeout == null
                ) return
                call.screenServiceTimeout?.cancel()
                call.screenServiceTimeout = null
                try {
                    // check throws IllegalStateException, a RuntimeException, so any other code
                    // goes through the same cleanup as a failed capture.
                    check(resultCode == 1)
                    media.startScreenShare(consent)
                    if (active == call) {
                        mutableState.value.current?.let { state ->
                            mutableState.value = mutableState.value.copy(
                                current = state.copy(
                                    screenSharing = true,
                                    screenConsentPending = false))
                        }
                    }
                    publishMedia(call)
                } catch (_: RuntimeException) {
                    stopScreenShare(call)
                    showError(R.string.messenger_call_screen_failed)
                }
            }
        }
        val serviceIntent = Intent(context, CallProjectionService::class.java)
            .putExtra("projection_service_ready", ready)
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
            // Set only after the start succeeded, so the failure path's stopProjectionService does
            // not try to stop a service that never started.
            call.screenService = true
            // Give up when the service does not report back in time.
            call.screenServiceTimeout = scope.launch {
                delay(5_000)
                stopScreenShare(call)
                showError(R.string.messenger_call_screen_failed)
            }
        } catch (_: RuntimeException) {
            stopScreenShare(call)
            showError(R.string.messenger_call_screen_failed)
        }
    }

    fun stopScreenShare() {
        active?.let(::stopScreenShare)
    }

    /**
     * Restores camera and microphone to their values from before sharing without publishing each
     * one, then publishes once. If the app is in the background the call is ended, because only
     * screen sharing kept it alive. The restore runs before end(), while the call is still active.
     */
    private fun stopScreenShare(call: Active) {
        if (active != call) return
        call.screenServiceTimeout?.cancel()
        call.screenServiceTimeout = null
        call.media?.stopScreenShare()
        val prior = call.priorScreenMedia
        call.priorScreenMedia = null
        prior?.let {
            val current = mutableState.value.current
            if (current?.camera != it.camera) camera(it.camera, publish = false)
            if (current?.microphone != it.microphone) {
                microphone(it.microphone, publish = false)
            }
        }
        stopProjectionService(call)
        if (active == call) {
            mutableState.value.current?.let { view ->
                mutableState.value = mutableState.value.copy(
                    current = view.copy(
                        screenSharing = false,
                        screenConsentPending = false))
            }
        }
        publishMedia(call)
        if (!foreground) end()
    }

    /**
     * Idempotent: the flag makes repeated stops send only one stopService.
     */
    private fun stopProjectionService(call: Active) {
        if (!call.screenService) return
        call.screenService = false
        context.stopService(Intent(context, CallProjectionService::class.java))
    }

    /**
     * The switchingCamera flag blocks repeated switches until onCameraSwitched arrives or
     * switchCamera returns false at once.
     */
    fun switchCamera() {
        val call = active ?: return
        val media = call.media ?: return
        if (mutableState.value.current?.canSwitchCamera != true ||
            mutableState.value.current?.switchingCamera == true) {
            return
        }
        if (active == call) {
            mutableState.value.current?.let { view ->
                mutableState.value = mutableState.value.copy(
                    current = view.copy(switchingCamera = true))
            }
        }
        // A started switch reports its result later through onCameraSwitched.
        if (!media.switchCamera() && active == call) {
            mutableState.value.current?.let { view ->
                mutableState.value = mutableState.value.copy(
                    current = view.copy(switchingCamera = false))
            }
        }
    }

    /**
     * Opening the chat closes the people panel and resets unread to 0; closing it keeps the count.
     */
    fun showChat(visible: Boolean) {
        val call = active ?: return
        if (active != call) return
        mutableState.value.current?.let { view ->
            mutableState.value = mutableState.value.copy(
                current = view.copy(
                    chatOpen = visible,
                    peopleOpen = false,
                    unread = if (visible) 0 else view.unread))
        }
    }

    fun showPeople(visible: Boolean) {
        val call = active ?: return
        if (active != call) return
        mutableState.value.current?.let { view ->
            mutableState.value = mutableState.value.copy(
                current = view.copy(
                    chatOpen = false,
                    peopleOpen = visible))
        }
    }

    /**
     * Needs a joined call with live signalling, and loadingInvites prevents a second fetch while
     * one runs. The listing itself is loaded in the suspend overload.
     */
    fun showInviteDirectory() {
        val call = active ?: return
        val view = mutableState.value.current ?: return
        if (!view.joined || view.loadingInvites || !canSignal(call)) return
        if (active == call) {
            mutableState.value.current?.let { current ->
                mutableState.value = mutableState.value.copy(
                    current = current.copy(
                        chatOpen = false,
                        peopleOpen = false,
                        loadingInvites = true))
            }
        }
        scope.launch { showInviteDirectory(call) }
    }

    fun closeInviteDirectory() {
        val call = active ?: return
        if (active != call) return
        mutableState.value.current?.let { current ->
            mutableState.value = mutableState.value.copy(
                current = current.copy(inviteCandidates = null))
        }
    }

    /**
     * Accepts only candidates from the directory now shown who are not members and have no invite
     * being sent or ringing. The directory closes even when the candidate turns out not to support
     * calls. A fresh Any() token marks this submission so that sendInvite can tell it apart from
     * later ones.
     */
    fun invite(candidate: ChatCallInviteCandidate) {
        val call = active ?: return
        val view = mutableState.value.current ?: return
        val userId = candidate.member.id
        if (
            !canSignal(call) ||
            view.inviteCandidates?.contains(candidate) != true ||
            view.members.any { it.id == userId } ||
            call.sendingInvites.containsKey(userId) ||
            call.pendingInvites.containsKey(userId)
        ) return
        closeInviteDirectory()
        // Members whose clients cannot take calls are not invited.
        if (!candidate.supportsCalls) {
            showError(R.string.messenger_call_invite_outdated)
            return
        }
        val submission = Any()
        call.sendingInvites[userId] = submission
        scope.launch { sendInvite(call, userId, submission, candidate) }
    }

    /**
     * Host only, and the member must equal an entry of the current list; a failed add to removing
     * stops a second kick for the same id.
     */
    fun kick(member: ChatCallMember) {
        val call = active ?: return
        val view = mutableState.value.current ?: return
        if (
            !view.host ||
            !canSignal(call) ||
            view.members.none { it == member } ||
            !call.removing.add(member.id)
        ) return
        scope.launch { kickMember(call, member) }
    }

    /**
     * Text over 2,000 characters is rejected entirely, so the previous draft stays.
     */
    fun draft(text: String) {
        val call = active ?: return
        if (text.length > 2_000 || active != call) return
        mutableState.value.current?.let { view ->
            mutableState.value = mutableState.value.copy(current = view.copy(draft = text))
        }
    }

    /**
     * The trimmed draft is sent only when joined and not in recovery. The sending flag blocks
     * double sends until sendText finishes. sendText receives the view snapshot from before
     * sending was set.
     */
    fun send() {
        val call = active ?: return
        val view = mutableState.value.current ?: return
        val text = view.draft.trim()
        if (!view.joined || call.recoveryDeadline != null || text.isBlank() || view.sending) return
        if (active == call) {
            mutableState.value.current?.let { current ->
                mutableState.value = mutableState.value.copy(
                    current = current.copy(sending = true))
            }
        }
        scope.launch { sendText(call, text, view) }
    }

    /**
     * Ignores events for other chats and echoes of the own profile. A new invitation replaces a
     * memberless one. When idle it is shown; when busy with another room it is declined
     * automatically; one for the active or shown room is ignored. Ended also drops a matching
     * shown invite. The rest applies only to the active room.
     */
    fun receive(chat: AccountChat, event: ChatCallEvent) {
        if (owner != chat || event.member?.id == chat.session.profile.id) return
        if (event.kind == ChatCallEventKind.Invitation) {
            val incoming = mutableState.value.incoming
            if (incoming != null && incoming.member == null) clearInvite()
            val transport = ChatCallTransport(chat)
            when {
                active == null && mutableState.value.incoming == null ->
                    showInvitation(event)
                active?.room != event.room && mutableState.value.incoming?.room != event.room -> {
                    scope.launch { forwardInvite(transport, event) }
                }
            }
            return
        }
        if (event.kind == ChatCallEventKind.Ended && mutableState.value.incoming?.room == event.room) {
            clearInvite()
        }
        val call = active?.takeIf { it.room == event.room } ?: return
        if (event.kind == ChatCallEventKind.Kicked) {
            // clear() rather than end(), so no leave is sent for a room the user was removed from.
            clear()
            showError(R.string.messenger_call_kicked)
            return
        }
        if (event.kind == ChatCallEventKind.Ended) {
            end()
            return
        }
        if (
            call.media == null ||
            mutableState.value.current?.joined != true ||
            call.recoveryDeadline != null
        ) {
            // For example, the 256th queued event is kept, and the next one fails the call
            // instead.
            if (call.waiting.size < 256) {
                call.waiting.addLast(event)
            } else {
                fail(call, R.string.messenger_call_unavailable)
            }
            return
        }
        dispatch(call, event)
    }

    /**
     * Without a socket peer or media, no resume starts and the call waits for its recovery
     * deadline.
     */
    private fun resume(call: Active, chat: AccountChat) {
        val peer = chat.peer.value ?: return
        val media = call.media ?: return
        call.recoveryRequest = scope.launch { resumeCall(call, chat, peer, media) }
    }

    /**
     * Clears any invite and installs a new Active with a fresh state, which also drops a shown
     * error. Listed callees ring for 45 s. After 45 s the call fails with no answer only if it is
     * still active, nobody ever connected (elapsedSince null) and no invite is still ringing.
     */
    private fun activate(
        transport: ChatCallTransport,
        room: String,
        title: String,
        pending: List<ChatCallMember> = emptyList(),
    ): Active {
        clearInvite()
        val call = Active(transport, room)
        active = call
        mutableState.value = MessengerCallState(
            current = MessengerCallView(room = room, title = title))
        pending.forEach { trackPending(call, ChatCallPending(it, 45_000)) }
        call.timeout = scope.launch {
            delay(45_000)
            if (active == call &&
                mutableState.value.current?.elapsedSince == null &&
                call.pendingInvites.isEmpty()
            ) {
                fail(call, R.string.messenger_call_no_answer)
            }
        }
        return call
    }

    /**
     * transport.join yields the room or null. If the call was replaced meanwhile, a room that was
     * actually joined is left again. Media uses the room's ICE servers, and the microphone is on
     * only with permission. `first` throws when the own actor is missing from the members, which
     * reports as a media failure. After that it prepares a peer per member, publishes media and
     * replays queued events in arrival order.
     */
    internal suspend fun join(call: Active, history: ChatMessage? = null) {
        val transport = call.transport
        val joinResult = transport.join(call.room, history)
        if (active != call) {
            // The call was replaced while joining.
            joinResult?.let { transport.leave(call.room) }
            return
        }
        val room = joinResult ?: run {
            fail(
                call,
                if (history == null) R.string.messenger_call_unavailable
                else R.string.messenger_call_history_unavailable)
            return
        }
        try {
            val media = AndroidCallMedia(
                context,
                scope,
                callbacks(call),
                room.iceServers,
            )
            call.media = media
            val members = room.members.filter { it.id != call.transport.actor }
            refreshPending(
                call,
                room.pending,
                members.mapTo(HashSet()) { it.id })
            val preferredSpeaker = settings.callDevice(CallDeviceKind.Speaker)
            // The saved speaker device is used when routing to it succeeds; otherwise the default
            // route applies.
            val speakerSelected = preferredSpeaker?.let(media::routeAudio) == true
            if (!speakerSelected) media.routeAudio(null)
            media.chooseMicrophone(settings.callDevice(CallDeviceKind.Microphone))
            val microphone = permission(Manifest.permission.RECORD_AUDIO)
            media.setMicrophone(microphone)
            if (active == call) {
                mutableState.value.current?.let { current ->
                    mutableState.value = mutableState.value.copy(
                        current = current.copy(
                            joined = true,
                            self = room.members.first { it.id == call.transport.actor },
                            host = room.hostId == call.transport.actor,
                            members = members,
                            microphone = microphone,
                            speaker = speakerSelected && preferredSpeaker == "speaker",
                            egl = media.egl))
                }
            }
            members.forEach { prepare(call, it.id) }
            publishMedia(call)
            for (event in call.waiting) {
                dispatch(call, event)
            }
            call.waiting.clear()
        } catch (_: RuntimeException) {
            fail(call, R.string.messenger_call_media_failed)
        } catch (_: LinkageError) {
            // Native WebRTC initialization is not always reported as a Java exception.
            fail(call, R.string.messenger_call_media_failed)
        }
    }

    /**
     * Callbacks bound to one Active; each checks identity, so events from media of an ended or
     * replaced call change nothing.
     */
    private fun callbacks(call: Active) = object : CallMediaCallbacks {
        override fun onDescription(id: String, description: ChatCallDescription) {
            scope.launch { applyDescription(call, id, description) }
        }

        override fun onIce(id: String, candidate: ChatCallCandidate) {
            scope.launch { applyCandidate(call, id, candidate) }
        }

        // Tracks connected peers. elapsedSince is set at the first connection and kept afterwards,
        // so it stays set even when every peer disconnects. Any pending restart for the peer is
        // cancelled. FAILED restarts ICE at once, and DISCONNECTED waits 5 s first. Nothing
        // restarts without live signalling.
        override fun onConnection(id: String, state: PeerConnection.PeerConnectionState) {
            if (active == call) {
                update(call) { view ->
                    val connected =
                        if (state == PeerConnection.PeerConnectionState.CONNECTED) view.connected + id
                        else view.connected - id
                    view.copy(
                        connected = connected,
                        elapsedSince = view.elapsedSince
                            ?: if (connected.isEmpty()) null else SystemClock.elapsedRealtime())
                }
            }
            if (active == call) {
                call.iceRestarts.remove(id)?.cancel()
                val media = call.media
                if (media != null && canSignal(call)) when (state) {
                    PeerConnection.PeerConnectionState.FAILED ->
                        negotiate(call) { media.restartIce(id) }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        // Any later state change cancels this job.
                        call.iceRestarts[id] = scope.launch { iceRestart(call, id, media) }
                    }
                    else -> Unit
                }
            }
        }

        // A null track removes the peer's video entry, while a new track replaces it.
        override fun onVideo(id: String, track: VideoTrack?) {
            if (active == call) {
                update(call) {
                    it.copy(
                        remoteVideo = if (track == null) {
                            it.remoteVideo - id
                        } else {
                            it.remoteVideo + (id to track)
                        })
                }
            }
        }

        // Refreshes front/switch flags from media whether or not the switch worked, and clears the
        // in-progress flag.
        override fun onCameraSwitched(success: Boolean) {
            val media = call.media ?: return
            if (active == call) {
                update(call) {
                    it.copy(
                        switchingCamera = false,
                        frontCamera = media.frontCamera,
                        canSwitchCamera = media.canSwitchCamera,
                    )
                }
            }
            if (!success && active == call) {
                showError(R.string.messenger_call_camera_switch_failed)
            }
        }

        // The camera-off state is published so others see it; the error is shown only while
        // visible.
        override fun onCameraLost() {
            if (active == call) {
                update(call) {
                    it.copy(
                        camera = false,
                        localVideo = null,
                        switchingCamera = false,
                    )
                }
            }
            if (active != call) return
            publishMedia(call)
            if (foreground) showError(R.string.messenger_call_camera_failed)
        }

        override fun onScreenShareStopped() {
            stopScreenShare(call)
        }
    }

    /**
     * Needs the event member and media. Joined stops the ring, adds the member once by id and
     * starts negotiation. Left drops the peer, every per-member entry and its restart job, then
     * ends the call if nobody is left. Declined may end it with the declined message. Other kinds
     * are honoured only from current members.
     */
    internal fun dispatch(call: Active, event: ChatCallEvent) {
        val user = event.member ?: return
        val media = call.media ?: return
        if (active != call) return
        val view = mutableState.value.current ?: return
        when (event.kind) {
            ChatCallEventKind.Joined -> {
                forgetPending(call, user.id)
                if (active == call) {
                    update(call) { it.copy(members = (it.members + user).distinctBy(ChatCallMember::id)) }
                }
                prepare(call, user.id)
                publishMedia(call)
            }
            ChatCallEventKind.Left -> {
                call.iceRestarts.remove(user.id)?.cancel()
                media.remove(user.id)
                if (active == call) {
                    update(call) {
                        it.copy(
                            members = it.members.filterNot { member -> member.id == user.id },
                            connected = it.connected - user.id,
                            remoteVideo = it.remoteVideo - user.id,
                            remoteCamera = it.remoteCamera - user.id,
                            remoteScreen = it.remoteScreen - user.id,
                            remoteMuted = it.remoteMuted - user.id)
                    }
                }
                closeIfEmpty(call)
            }
            ChatCallEventKind.Declined -> {
                forgetPending(call, user.id)
                closeIfEmpty(call, R.string.messenger_call_declined)
            }
            ChatCallEventKind.Offer, ChatCallEventKind.Answer -> {
                val description = event.description ?: return
                if (view.members.any { it.id == user.id }) {
                    // Collision rule: the side with the greater id yields. With actor "b" and user
                    // "a", "b" yields, which matches prepare, where the smaller id "a" makes the
                    // offer.
                    negotiate(call) { media.receive(user.id, description, yieldToOffer = call.transport.actor > user.id) }
                }
            }
            ChatCallEventKind.Ice -> {
                if (view.members.none { it.id == user.id }) return
                event.candidate?.let { candidate ->
                    runCatching { media.receive(user.id, candidate) }
                        .onFailure { showError(R.string.messenger_call_media_failed) }
                }
            }
            ChatCallEventKind.Media -> {
                if (view.members.none { it.id == user.id }) return
                if (active == call) {
                    val current = mutableState.value.current ?: return
                    mutableState.value = mutableState.value.copy(
                        current = current.copy(
                            remoteCamera = if (event.video == true) {
                                current.remoteCamera + user.id
                            } else {
                                current.remoteCamera - user.id
                            },
                            remoteScreen = if (event.screen) {
                                current.remoteScreen + user.id
                            } else {
                                current.remoteScreen - user.id
                            },
                            remoteMuted = when (event.muted) {
                                true -> current.remoteMuted + user.id
                                false -> current.remoteMuted - user.id
                                null -> current.remoteMuted
                            }))
                }
            }
            ChatCallEventKind.Chat -> {
                if (view.members.none { it.id == user.id }) return
                append(call, user.name, event.text ?: return, own = false)
            }
            ChatCallEventKind.Invitation, ChatCallEventKind.Ended,
                ChatCallEventKind.Kicked -> Unit
        }
    }

    private fun prepare(call: Active, user: String) {
        val media = call.media ?: return
        negotiate(call) { media.prepare(user, offer = call.transport.actor < user) }
    }

    /**
     * With a list, every tracked invite is forgotten and the fresh list is tracked instead, which
     * restarts each timer.
     */
    internal fun refreshPending(
        call: Active,
        fresh: List<ChatCallPending>?,
        present: Set<String>,
    ) {
        // Without a pending list only the members that already joined are forgotten.
        if (fresh == null) {
            present.forEach { forgetPending(call, it) }
            return
        }
        call.pendingInvites.keys.toList().forEach { forgetPending(call, it) }
        fresh.forEach { trackPending(call, it) }
    }

    /**
     * Tracking a user again cancels the old job first, so only one job runs per user; the view
     * lists each pending member once by id.
     */
    private fun trackPending(call: Active, pending: ChatCallPending) {
        val user = pending.member
        call.pendingInvites.remove(user.id)?.cancel()
        if (active == call) {
            update(call) { it.copy(pending = (it.pending + user).distinctBy(ChatCallMember::id)) }
        }
        call.pendingInvites[user.id] = scope.launch { trackPendingInvite(pending, call, user) }
    }

    /**
     * Also drops the in-flight send token, so a late sendInvite result for this user is ignored.
     */
    internal fun forgetPending(call: Active, user: String) {
        call.sendingInvites.remove(user)
        call.pendingInvites.remove(user)?.cancel()
        if (active == call) update(call) { it.copy(pending = it.pending.filterNot { pending -> pending.id == user }) }
    }

    /**
     * Closes only when no member, ringing invite or invite in flight remains. It fails with the
     * given message if nobody ever connected; otherwise it ends quietly.
     */
    internal fun closeIfEmpty(call: Active, message: Int? = null) {
        val view = state.value.current ?: return
        if (view.members.isEmpty() && call.pendingInvites.isEmpty() && call.sendingInvites.isEmpty()) {
            if (view.elapsedSince == null && message != null) fail(call, message) else end()
        }
    }

    /**
     * Runs the block in its own coroutine and skips it if the call was replaced before it started.
     * Cancellation is rethrown so it is not shown as a failure, and other runtime errors surface
     * only while the call is still active.
     */
    internal fun negotiate(call: Active, block: suspend () -> Unit) {
        scope.launch {
            if (active != call) return@launch
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (_: RuntimeException) {
                if (active == call) showError(R.string.messenger_call_media_failed)
            }
        }
    }

    /**
     * Unread counts only others' lines while the chat is closed, capped at 99: 98 becomes 99, and
     * 99 stays 99.
     */
    internal fun append(
        call: Active,
        sender: String,
        text: String,
        own: Boolean,
    ) {
        call.nextMessage += 1
        val line = MessengerCallMessage(call.nextMessage, sender, text, own)
        if (active == call) {
            mutableState.value.current?.let { view ->
                mutableState.value = mutableState.value.copy(
                    current = view.copy(
                        chat = view.chat + line,
                        unread =
                            if (view.chatOpen || own) view.unread
                            else (view.unread + 1).coerceAtMost(99)))
            }
        }
    }

    /**
     * The view is captured now and sent later. The transport gets "muted" as the inverse of the
     * microphone flag, and nothing is sent if signalling is down by then.
     */
    internal fun publishMedia(call: Active) {
        val view = mutableState.value.current ?: return
        scope.launch {
            if (canSignal(call)) call.transport.media(
                call.room, !view.microphone, view.camera, view.screenSharing)
        }
    }

    /**
     * True only for the active call outside recovery with a connected socket peer.
     */
    internal fun canSignal(call: Active) = active == call &&
        call.recoveryDeadline == null && owner?.peer?.value?.connected() == true

    private fun update(
        call: Active,
        transform: (MessengerCallView) -> MessengerCallView,
    ) {
        if (active != call) return
        mutableState.value.current?.let { current ->
            mutableState.value = mutableState.value.copy(current = transform(current))
        }
    }

    /**
     * end() first, because it resets the state; the error set afterwards survives.
     */
    internal fun fail(call: Active, message: Int) {
        if (active != call) return
        end()
        showError(message)
    }

    /**
     * Replaces the whole state with the invitation. After 45 s, if the same invite is still shown,
     * a memberless one is just cleared and a real one is declined.
     */
    private fun showInvitation(invite: ChatCallEvent) {
        mutableState.value = MessengerCallState(incoming = invite)
        presentInvite(invite)
        expiry = scope.launch {
            delay(45_000)
            if (mutableState.value.incoming != invite) return@launch
            if (invite.member == null) clearInvite() else decline()
        }
    }

    /**
     * Cancels the expiry, removes any system notification for the room, stops the ringtone and
     * drops the invite from the state.
     */
    private fun clearInvite() {
        expiry?.cancel()
        expiry = null
        mutableState.value.incoming?.room?.let { dismissIncomingCallNotification(context, it) }
        ring?.stop()
        ring = null
        mutableState.value = mutableState.value.copy(incoming = null)
    }

    /**
     * In the background it shows a system notification and plays no ringtone. In the foreground it
     * removes that notification and plays the default ringtone; if that fails, ring stays null.
     */
    private fun presentInvite(invite: ChatCallEvent) {
        if (!foreground) {
            ring?.stop()
            ring = null
            showIncomingCallNotification(context, invite)
            return
        }
        dismissIncomingCallNotification(context, invite.room)
        ring = runCatching {
            RingtoneManager.getRingtone(
                context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            )?.also { tone -> tone.play() }
        }.getOrNull()
    }

    /**
     * The state is reset before the jobs are cancelled and media is closed; no leave is sent, so
     * callers that must leave use end().
     */
    fun clear() {
        clearInvite()
        val call = active
        active = null
        mutableState.value = MessengerCallState()
        call?.let {
            it.timeout?.cancel()
            it.recoveryDeadline?.cancel()
            it.recoveryRequest?.cancel()
            it.iceRestarts.values.forEach(Job::cancel)
            it.pendingInvites.values.forEach(Job::cancel)
            it.screenServiceTimeout?.cancel()
            it.media?.close()
            stopProjectionService(it)
        }
    }

    private fun permission(value: String) =
        ContextCompat.checkSelfPermission(context, value) == PackageManager.PERMISSION_GRANTED

    /**
     * Only one error is kept; a later one replaces it.
     */
    internal fun showError(message: Int) {
        mutableState.value = mutableState.value.copy(error = message)
    }

    /** Sends a description WebRTC made for [id] to that member. */
    private suspend fun applyDescription(call: Active, id: String, description: ChatCallDescription) {
        // A failed send is reported only while the call is still active.
        if (canSignal(call) && !call.transport.send(call.room, id, description) && active == call) {
            showError(R.string.messenger_call_media_failed)
        }
    }

    /** Sends a local ICE candidate to member [id]; a lost one is made up by the next restart. */
    private suspend fun applyCandidate(call: Active, id: String, candidate: ChatCallCandidate) {
        if (canSignal(call)) call.transport.send(call.room, id, candidate)
    }

    /** A peer that stays DISCONNECTED for 5 s gets its ICE restarted. */
    private suspend fun iceRestart(call: Active, id: String, media: AndroidCallMedia) {
        delay(5_000)
        // Removes its own finished entry so the map keeps only pending restarts.
        call.iceRestarts.remove(id)
        if (canSignal(call)) negotiate(call) { media.restartIce(id) }
    }

    /** Leaves the room once a recovery request still in flight has finished. */
    private suspend fun finishCall(required: Job?, call: Active) {
        // Waiting lets the resume request finish before the leave is sent.
        required?.join()
        call.transport.leave(call.room)
    }

    /** Only the submission still recorded for [userId] is resolved; a pending invite is tracked. */
    private suspend fun sendInvite(call: Active, userId: String, submission: Any, candidate: ChatCallInviteCandidate) {
        val result = call.transport.invite(call.room, userId)
        // The call or token may have changed while the request was out; a stale or superseded
        // result is dropped.
        if (active != call || call.sendingInvites[userId] !== submission) return
        call.sendingInvites.remove(userId)
        var error: Int? = null
        when (result) {
            is ChatCallInviteResult.Pending -> trackPending(call, ChatCallPending(candidate.member, result.milliseconds))
            ChatCallInviteResult.AlreadyPending -> Unit
            ChatCallInviteResult.Outdated -> error = R.string.messenger_call_invite_outdated
            ChatCallInviteResult.Busy, ChatCallInviteResult.Rejected -> error = R.string.messenger_call_invite_failed
        }
        // A failed invite may leave nobody in the call, so emptiness is checked again.
        closeIfEmpty(call)
        // Shown after closeIfEmpty, since end() resets the state and would wipe it.
        error?.let(::showError)
    }

    /** An invitation to another room while busy is answered with a decline. */
    private suspend fun forwardInvite(transport: ChatCallTransport, event: ChatCallEvent) {
        declineCall(transport, event)
    }
}
