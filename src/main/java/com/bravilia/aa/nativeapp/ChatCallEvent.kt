/*
 * Parses one JSON row of a call signalling event into a ChatCallEvent, or returns null when the
 * row is unusable. read checks the organization codes and the room first. It then resolves the
 * acting member according to kind, and finally fills the field that belongs to that kind. Any
 * missing required part yields null rather than a partial event.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ChatCallEvent(
	val kind: ChatCallEventKind,
	val room: String,
	val member: ChatCallMember?,
	val conversation: String? = null,
	val topic: String? = null,
	val description: ChatCallDescription? = null,
	val candidate: ChatCallCandidate? = null,
	val video: Boolean? = null,
	val screen: Boolean = false,
	val muted: Boolean? = null,
	val text: String? = null,
) {
	companion object {
		fun read(kind: ChatCallEventKind, row: JSONObject, organization: String): ChatCallEvent? {
			// org_code must always equal organization, and orgCode must too when it is present; a
			// row without org_code fails because opt gives null.
			if (row.opt("org_code") != organization ||
				(row.has("orgCode") && row.opt("orgCode") != organization)
			) return null
			val room = boundedText(row, "roomId", 41)?.takeIf { isChatCallRoom(it) }
				?: return null
			val member = when (kind) {
				ChatCallEventKind.Ended,
				ChatCallEventKind.Kicked -> null
				ChatCallEventKind.Invitation -> {
					val reported = readCallMember(row, "inviterId", "inviterName")
						?: return null
					// Take the inviter's avatar from the participant list when the invite lacks one.
					val participants = row.optJSONArray("participants")
					// The participant scan is skipped when an avatar is already known, when the
					// list is absent, or when it holds more than 100 entries.
					if (reported.avatar != null || participants == null || participants.length() > 100) {
						reported
					} else {
						// Lazily yields avatars of participants whose userId matches the inviter;
						// firstOrNull stops at the first one, and gives null if none matches.
						val avatar = sequence {
							for (index in 0 until participants.length()) {
								val participant = participants.optJSONObject(index)?.takeIf {
									it.lockId("userId") == reported.id
								}
								val avatar = participant?.let { boundedText(it, "avatar", 1024) }
								if (avatar != null) yield(avatar)
							}
						}.firstOrNull()
						reported.copy(avatar = avatar)
					}
				}
				ChatCallEventKind.Offer,
				ChatCallEventKind.Answer,
				ChatCallEventKind.Ice -> readCallMember(row, "fromUserId", "fromUserName")
					?: return null
				else -> readCallMember(row) ?: return null
			}
			return when (kind) {
				ChatCallEventKind.Invitation -> ChatCallEvent(
					kind = kind,
					room = room,
					member = member,
					conversation = row.lockId("conversationId"),
					topic = boundedText(row, "topic", 100),
				)
				ChatCallEventKind.Offer,
				ChatCallEventKind.Answer -> {
					val offer = kind == ChatCallEventKind.Offer
					// The nested sdp type must agree with kind, so an Offer row carrying an
					// "answer" description is rejected.
					val sdp = row.optJSONObject("sdp")?.takeIf {
						it.opt("type") == if (offer) "offer" else "answer"
					} ?: return null
					ChatCallEvent(
						kind = kind,
						room = room,
						member = member,
						description = ChatCallDescription(
							offer,
							boundedText(sdp, "sdp", 250_000) ?: return null,
						),
					)
				}
				ChatCallEventKind.Ice -> ChatCallEvent(
					kind = kind,
					room = room,
					member = member,
					candidate = ChatCallCandidate.read(
						row.optJSONObject("candidate") ?: return null,
					) ?: return null,
				)
				ChatCallEventKind.Media -> ChatCallEvent(
					kind = kind,
					room = room,
					member = member,
					video = (row.opt("isVideoEnabled") as? Boolean) ?: return null,
					screen = row.opt("isSharingScreen") == true,
					muted = row.opt("isMuted") as? Boolean,
				)
				ChatCallEventKind.Chat -> ChatCallEvent(
					kind = kind,
					room = room,
					member = member,
					text = boundedText(row, "text", 2000)
						?: return null,
				)
				else -> ChatCallEvent(kind = kind, room = room, member = member)
			}
		}
	}
}
