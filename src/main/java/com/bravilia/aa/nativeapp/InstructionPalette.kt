/*
 * Picks every colour for the instruction screens from the dark flag, once, at construction. Dark
 * mode uses black pages, dark cards and white text at varying alpha, while light mode uses fixed
 * greys.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal class InstructionPalette(val dark: Boolean) {
    val page = if (dark) Color.Black else Color(0xFFF2F2F7)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    val title = if (dark) Color.White else Color(0xFF1C1C1E)
    val body = if (dark) Color.White.copy(alpha = 0.7f) else Color(0xFF4B5563)
    val detailTitle = if (dark) Color.White else Color(0xFF1F2937)
    val detail = if (dark) Color.White.copy(alpha = 0.38f) else Color(0xFF9CA3AF)
    val muted = if (dark) Color.White.copy(alpha = 0.54f) else Color(0xFF6B7280)
    /**
     * Light mode reuses the shared instructionIndigo colour, and dark mode uses a lighter indigo.
     */
    val indigo = if (dark) Color(0xFF818CF8) else instructionIndigo
}
