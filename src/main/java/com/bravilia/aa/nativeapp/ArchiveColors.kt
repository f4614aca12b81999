/*
 * The light or dark palette is picked once at construction, and each color is a fixed value chosen
 * by the dark flag.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal class ArchiveColors(val dark: Boolean) {
  val background = if (dark) Color.Black else Color(0xFFF2F2F7)
  val surface = if (dark) Color(0xFF1C1C1E) else Color.White
  val secondarySurface = if (dark) Color(0xFF252528) else Color(0xFFF8F9FA)
  val ink = if (dark) Color(0xFFF2F2F7) else Color.Black
  val muted = if (dark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
  /**
   * Rule lines are translucent: white at 8% alpha when dark, and black at 10% when light.
   */
  val rule = (if (dark) Color.White else Color.Black).copy(alpha = if (dark) 0.08f else 0.10f)
  val accent = if (dark) Color(0xFFA5B4FC) else Color(0xFF6366F1)
  val control = if (dark) Color(0xFF2C2C2E) else Color.White
  val controlBorder = if (dark) Color(0xFF3A3A3C) else Color(0xFFE5E5EA)
  val cardBorder = (if (dark) Color.White else Color.Black).copy(alpha = 0.06f)
  val alert = Color(0xFFEF4444)
}
