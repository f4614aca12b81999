/*
 * Lists the banner shown for each connection state. Each state pairs title and detail string
 * resource ids with a glyph character and an accent colour.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal enum class ConnectionBanner(val title: Int, val subtitle: Int, val glyph: Char, val accent: Color) {
    Offline(R.string.connection_offline_title, R.string.connection_offline_detail, '\uF89D', Color(0xFFFFA726)),
    Disconnected(R.string.connection_lost_title, R.string.connection_lost_detail, '\uF661', Color(0xFFFF3B30)),
    Connected(R.string.connection_ready_title, R.string.connection_ready_detail, '\uF3FF', Color(0xFF34C759)),
    Restored(R.string.connection_restored_title, R.string.connection_restored_detail, '\uF49C', Color(0xFF007AFF)),
}
