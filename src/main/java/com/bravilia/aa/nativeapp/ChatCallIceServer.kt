/*
 * Holds one validated ICE server and builds a WebRTC IceServer, setting username and password only
 * when present.
 */
package com.bravilia.aa.nativeapp

import org.webrtc.PeerConnection

class ChatCallIceServer(
	val urls: List<String>,
	val username: String?,
	val credential: String?,
) {
	fun webRtcServer(): PeerConnection.IceServer =
		PeerConnection.IceServer.builder(urls)
			.apply {
				username?.let(::setUsername)
				credential?.let(::setPassword)
			}
			.createIceServer()
}
