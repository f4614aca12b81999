/*
 * Turns the JSON payload of a local-notification intent into a new intent that carries only the
 * type and the string fields allowed for that type, or null when any check fails.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent
import org.json.JSONException
import org.json.JSONObject

internal const val FLUTTER_LOCAL_NOTIFICATION_ACTION = "SELECT_NOTIFICATION"

/**
 * Unknown or null types return null, and readFlutterLocalNotice then rejects the payload.
 */
internal fun appNoticeFields(type: String?): List<String>? = when (type) {
    "conference_invite" -> listOf("roomId")
    "kitchen_weight_change" -> listOf("target_date", "control_slot", "product_id", "change_id")
    "culinary_reminder" -> listOf("store_code", "report_date", "control_slot")
    "chat_message" -> listOf("conversation_id")
    "analytics_ready" -> listOf("action", "file_datetime")
    else -> null
}

internal fun readFlutterLocalNotice(source: Intent): Intent? {
    val payload = source.getStringExtra("payload") ?: return null
    if (payload.length !in 2..8192) return null
    val object_ = try {
        JSONObject(payload)
    } catch (_: JSONException) {
        return null
    }
    val type = object_.opt("type") as? String ?: return null
    val data = appNoticeFields(type) ?: return null
    val target = Intent().putExtra("type", type)
    // org_code and user_id are allowed for every type. Absent fields are skipped, but a field that
    // is present with a non-string value makes the whole function return null.
    data.plus(listOf("org_code", "user_id")).forEach { field ->
        if (!object_.has(field)) return@forEach
        target.putExtra(field, object_.opt(field) as? String ?: return null)
    }
    return target
}
