package com.bravilia.aa.nativeapp

import org.json.JSONObject

/**
 * A session description: an offer or an answer, with its SDP.
 */
data class ChatCallDescription(val offer: Boolean, val sdp: String) {
  /**
   * Anything that is not an offer is sent as "answer". No other type is produced.
   */
  val type: String get() = if (offer) "offer" else "answer"

  fun toJson(): JSONObject = JSONObject().put("type", type).put("sdp", sdp)
}
