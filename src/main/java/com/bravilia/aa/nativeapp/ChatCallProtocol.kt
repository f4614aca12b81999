/*
 * Turns JSON into call data: a system chat message becomes a history link, and a row becomes a
 * member; room ids are checked separately. Each text field is bounded by length and blankness, and
 * malformed input gives null or false instead of throwing.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

import org.json.JSONObject

internal fun ChatMessage.callHistoryLink(): ChatCallHistoryLink? {
    val text = text ?: return null
    // The 4096-byte cap limits the input before it is parsed, and removed or non-system messages
    // never yield a link.
    if (type != "system" || removed || !text.startsWith('{') ||
        text.encodeToByteArray().size > 4096) return null
    val row = runCatching { JSONObject(text) }.getOrNull() ?: return null
    if (row.opt("type") != "conference_started") return null
    // room ids must carry the "conf_" prefix, a non-empty suffix and no whitespace or control characters
    val room = boundedText(row, "roomId", 160)?.takeIf {
        it.startsWith("conf_") && it.length > 5 && it.none { c -> c.isWhitespace() || c.isISOControl() }
    } ?: return null
    return ChatCallHistoryLink(room, boundedText(row, "topic", 200))
}

internal fun readCallMember(
    row: JSONObject,
    idField: String = "userId",
    nameField: String = "userName",
): ChatCallMember? {
    val id = row.lockId(idField)?.takeIf { it.encodeToByteArray().size <= 36 } ?: return null
    // A missing, blank or over-long name falls back to the id.
    val name = boundedText(row, nameField, 200) ?: id
    return ChatCallMember(id, name, boundedText(row, "avatar", 1024))
}

internal fun boundedText(row: JSONObject, field: String, limit: Int): String? {
    val value = row.opt(field) as? String
    // Non-string values also give null, and the limit counts UTF-16 chars.
    return value?.takeIf { it.isNotBlank() && it.length <= limit }
}

internal fun isChatCallRoom(room: String): Boolean =
    room.length == 41 && room.startsWith("conf_") &&
        runCatching { UUID.fromString(room.substring(5)).toString() == room.substring(5) }.getOrDefault(false)
