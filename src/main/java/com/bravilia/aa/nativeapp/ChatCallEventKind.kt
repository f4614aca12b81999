/*
 * Maps each call event kind to its event name on the wire.
 */
package com.bravilia.aa.nativeapp

enum class ChatCallEventKind(val wire: String) {
	Invitation("conf:incoming_invite"),
	Joined("conf:user_joined"),
	Left("conf:user_left"),
	Ended("conf:invite_cancelled"),
	Kicked("conf:kicked"),
	Declined("conf:invite_declined"),
	Offer("conf:offer"),
	Answer("conf:answer"),
	Ice("conf:ice_candidate"),
	Media("conf:media_state"),
	Chat("conf:chat_message"),
}
