/*
 * Validates the iceServers array of a reply into ChatCallIceServer entries, all or nothing. A
 * malformed server, an out-of-range count or any rejected URL makes the whole result an empty
 * list.
 */
package com.bravilia.aa.nativeapp

import java.net.URI
import org.json.JSONObject

internal fun readChatCallIceServers(reply: JSONObject): List<ChatCallIceServer> {
	val servers = reply.optJSONArray("iceServers")
		?.takeIf { it.length() in 1..4 }
		?: return emptyList()
	return (0 until servers.length()).map { index ->
		val server = servers.optJSONObject(index) ?: return emptyList()
		val urls = server.optJSONArray("urls")
			?.takeIf { it.length() in 1..16 }
			?: return emptyList()
		// Breaks at the first invalid URL, so validUrls coming out shorter than urls signals a
		// rejection below.
		val sequence = sequence {
			for (urlIndex in 0 until urls.length()) {
				yield(
					(urls.opt(urlIndex) as? String)
						?.takeIf(::validIceUrl)
						?: break,
				)
			}
		}
		val validUrls = sequence
			.take(urls.length())
			.toList()
		val username = iceCredential(server, "username")
		val credential = iceCredential(server, "credential")
		// Any turn or turns URL needs both credentials, so a turn URL that has only a username
		// empties the result.
		if (urls.length() != validUrls.size || validUrls.any { it.startsWith("turn") } && (username == null || credential == null)) return emptyList()
		ChatCallIceServer(validUrls, username, credential)
	}
}

private fun iceCredential(entry: JSONObject, field: String): String? =
	(entry.opt(field) as? String)
		?.takeIf {
			it.isNotBlank() &&
				it.encodeToByteArray().size <= 512 &&
				it.none(Char::isISOControl)
		}

private fun validIceUrl(value: String): Boolean {
	// scheme is the index of the first colon, which must not be 0; the value is capped at 300
	// UTF-8 bytes.
	val scheme = value.indexOf(':').takeIf { it >= 1 && value.encodeToByteArray().size <= 300 } ?: return false
	if (value.any { it.isWhitespace() || it.isISOControl() || it == '\\' || it == '%' }) return false
	// Reparsing under https exposes host, port and query: turn:host:3478?transport=udp gives port
	// 3478 and query transport=udp.
	val uri = runCatching { URI.create("https://" + value.substring(scheme + 1)) }.getOrNull() ?: return false
	if (
		uri.host.isNullOrEmpty() ||
		uri.rawAuthority.endsWith(':') ||
		uri.rawUserInfo != null ||
		uri.rawPath.orEmpty().isNotEmpty() ||
		uri.rawFragment != null ||
		uri.port != -1 && uri.port !in 1..65_535
	) return false
	val transport = uri.rawQuery
	return when (value.substring(0, scheme)) {
		"stun", "stuns" -> transport == null
		"turn" -> transport == null || transport == "transport=udp" || transport == "transport=tcp"
		"turns" -> transport == null || transport == "transport=tcp"
		else -> false
	}
}
