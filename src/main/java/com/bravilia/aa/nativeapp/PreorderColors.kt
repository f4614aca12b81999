package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

class PreorderColors private constructor(
    val dark: Boolean,
    val accent: Color,
    val action: Color,
) {
    val background = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val surface = if (dark) Color(0xFF2C2C2E) else Color.White
    val title = if (dark) Color(0xFFF2F2F7) else Color.Black
    val secondary = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    val border = Color(if (dark) 0xFF3A3A3C else 0xFFD1D1D6)
    val warning = Color(if (dark) 0xFFFFBB5C else 0xFF9C4B0B)
    val error = Color(if (dark) 0xFFFF827B else 0xFFBC2925)
    /**
     * In dark mode the calendar uses a fixed colour instead of the accent.
     */
    val calendarAccent = if (dark) Color(0xFF9DB0F6) else accent

    /**
     * Only an exact string match with today gets the accent. Every other day, past or future, gets
     * the warning colour.
     */
    fun date(day: String, today: String) = if (day == today) accent else warning
}
