/*
 * Describes a call room by host id, members and ICE servers; pending entries default to null.
 */
package com.bravilia.aa.nativeapp

data class ChatCallRoom(
    val hostId: String,
    val members: List<ChatCallMember>,
    val iceServers: List<ChatCallIceServer>,
    val pending: List<ChatCallPending>? = null,
)
