package com.bravilia.aa.nativeapp

import org.json.JSONObject

/**
 * One ICE candidate. [mid] is null for a mid-less media section, and
 * [usernameFragment] may be absent.
 */
data class ChatCallCandidate(
  val description: String,
  val mid: String?,
  val line: Int,
  val usernameFragment: String? = null,
) {
  // Falls back to the ufrag carried inside the candidate string itself.
  val iceUfrag: String?
    get() = usernameFragment ?: description.substringAfter(" ufrag ", "").substringBefore(' ').ifEmpty { null }

  /**
   * usernameFragment is not written. A null mid is left out, because JSONObject.put with null
   * removes the key.
   */
  fun toJson(): JSONObject = JSONObject().put("candidate", description).put("sdpMid", mid).put("sdpMLineIndex", line)

  companion object {
    fun read(row: JSONObject): ChatCallCandidate? {
      val description = boundedText(row, "candidate", 4096) ?: return null
      // Only an Int in 0..100 is accepted. Any other type or value rejects the candidate.
      val line = (row.opt("sdpMLineIndex") as? Int)?.takeIf { it in 0..100 } ?: return null
      val midValue = row.opt("sdpMid")
      // sdpMid may be missing or JSON null. Otherwise it must be a string of at most 128
      // characters.
      if (midValue != null && midValue != JSONObject.NULL && (midValue !is String || midValue.length > 128)) return null
      return ChatCallCandidate(
        description,
        (midValue as? String),
        line,
        boundedText(row, "usernameFragment", 256),
      )
    }
  }
}
