/*
 * Keeps before and after as raw text, and wire turns them into integer JSON fields.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class CulinaryCaptureWindow(val before: String, val after: String) {
    fun wire(): JSONObject? {
        // If either value fails to parse, wire returns null instead of a partial object.
        val before = CulinaryControlField.CaptureBefore.parse(before)?.toInt() ?: return null
        val after = CulinaryControlField.CaptureAfter.parse(after)?.toInt() ?: return null
        return JSONObject().put("before", before).put("after", after)
    }
}
