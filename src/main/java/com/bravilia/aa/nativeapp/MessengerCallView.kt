/*
 * Holds one immutable snapshot of a call screen's state: the room and its members, the local
 * microphone, speaker, camera and screen-share flags, the local and remote video tracks, and the
 * in-call chat, invite list and message draft.
 */
package com.bravilia.aa.nativeapp

import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Every property except room and title has a default, so an instance can be built from those two
 * alone and each later state derived with the generated copy; self, elapsedSince, egl, localVideo
 * and inviteCandidates may stay null.
 */
data class MessengerCallView(
  val room: String,
  val title: String,
  val self: ChatCallMember? = null,
  val host: Boolean = false,
  val members: List<ChatCallMember> = emptyList(),
  val pending: List<ChatCallMember> = emptyList(),
  val connected: Set<String> = emptySet(),
  val joined: Boolean = false,
  val microphone: Boolean = false,
  val speaker: Boolean = false,
  val camera: Boolean = false,
  val frontCamera: Boolean = true,
  val canSwitchCamera: Boolean = false,
  val switchingCamera: Boolean = false,
  val elapsedSince: Long? = null,
  val egl: EglBase.Context? = null,
  val localVideo: VideoTrack? = null,
  val remoteVideo: Map<String, VideoTrack> = emptyMap(),
  val remoteCamera: Set<String> = emptySet(),
  val remoteScreen: Set<String> = emptySet(),
  val remoteMuted: Set<String> = emptySet(),
  val screenSharing: Boolean = false,
  val screenConsentPending: Boolean = false,
  val minimized: Boolean = false,
  val chat: List<MessengerCallMessage> = emptyList(),
  val chatOpen: Boolean = false,
  val peopleOpen: Boolean = false,
  val inviteCandidates: List<ChatCallInviteCandidate>? = null,
  val loadingInvites: Boolean = false,
  val unread: Int = 0,
  val draft: String = "",
  val sending: Boolean = false,
)
