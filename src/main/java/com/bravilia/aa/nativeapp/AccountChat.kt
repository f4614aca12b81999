package com.bravilia.aa.nativeapp

import org.json.JSONObject

/**
 * Null sentAt compares as empty, so sorts first; ties fall to lowercase id.
 */
private fun ChatMessage.precedes(other: ChatMessage): Boolean =
	compareValuesBy(this, other, { it.sentAt.orEmpty() }) { it.id.lowercase() } < 0

private fun validCommunityText(name: String, description: String): Boolean =
	name.isNotBlank() &&
		name.codePointCount(0, name.length) <= 255 &&
		description.encodeToByteArray().size <= 65_535

private fun validCommunityMembers(members: Set<String>): Boolean =
	members.size in 1..100 &&
		members.all { it.isNotBlank() && it.encodeToByteArray().size <= 36 }

internal fun JSONObject.chatText(key: String): String? = (opt(key) as? String).orEmpty().takeIf(String::isNotBlank)

/**
 * True when neither key is present; each present value must equal organization.
 */
private fun JSONObject.matchesOrganization(organization: String): Boolean = listOfNotNull(opt("org_code"), opt("orgCode"))
	.all { it == organization }

internal fun JSONObject.chatId(key: String): String? = when (val value = opt(key)) {
	is String -> value.takeIf(String::isNotBlank)
	is Int, is Long -> value.toString()
	else -> null
}

private fun JSONObject.objects(key: String): List<JSONObject>? {
	val array = optJSONArray(key) ?: return null
	// Over 10,000 entries gives null rather than a truncated list.
	if (array.length() > 10_000) return null
	return List(array.length()) { index -> array.optJSONObject(index) }.filterNotNull()
}
