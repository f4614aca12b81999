/*
 * Builds a note's media from a JSON row: photo URLs become a list of non-blank strings, the audio
 * value is read through storefrontText, and the duration is kept only if it is a usable number.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class NoteMedia(
    val photos: List<String>,
    val audio: String?,
    val seconds: Double?,
) {
    companion object {
        fun read(row: JSONObject): NoteMedia {
            // A missing or non-array photo_urls field gives an empty list, and non-string entries
            // are skipped.
            val photos = row.optJSONArray("photo_urls")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val value = array.opt(index)
                        if (value is String) add(value)
                    }
                }
            }.orEmpty().filter(String::isNotBlank)
            val audio = row.storefrontText("audio_url")
            // optDouble returns NaN for a missing or non-numeric field, which fails isFinite, so
            // seconds is null; -2.5 also becomes null.
            val duration = row.optDouble("audio_duration").takeIf { it.isFinite() && it >= 0 }
            return NoteMedia(photos, audio, duration)
        }
    }
}
