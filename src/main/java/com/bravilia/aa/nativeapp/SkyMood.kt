/*
 * Turns a weather code and a daylight flag into a three-colour sky gradient, a cloudiness level
 * and night, wet, snow and heavy flags. `from` asks `weatherCondition` whether the code is wet,
 * settles night before day, and `colors` orders the gradient top to bottom.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/** Градиент и облачность неба по коду погоды и времени суток. */
internal data class SkyMood(
    val gradient: List<Color>,
    val cloudiness: Float,
    val night: Boolean = false,
    val wet: Boolean = false,
    val snow: Boolean = false,
    val heavy: Boolean = false,
) {
    companion object {
        fun from(code: Int, daylight: Boolean): SkyMood {
            val wet = weatherCondition(code).wet
            // Codes 1 and 2 give partial cloud and 45, 48 and 3 full cover. Any other code falls
            // back to a nearly clear 0.05.
            val cloudiness = when (code) {
                1 -> 0.25f
                2 -> 0.55f
                45, 48, 3 -> 1.0f
                else -> 0.05f
            }
            // At night, wet weather forces cloudiness to 0.9 and leaves `snow` and `heavy` false.
            if (!daylight) {
                return if (wet) {
                    SkyMood(colors(0xFF1B2735, 0xFF16212E, 0xFF0D141C), cloudiness = 0.9f, night = true, wet = true)
                } else {
                    SkyMood(colors(0xFF15264A, 0xFF1B2E52, 0xFF0A1225), cloudiness, night = true)
                }
            }
            return if (wet) {
                val heavy = code in setOf(65, 75, 82, 95)
                val snow = code in setOf(71, 73, 75, 85, 86)
                SkyMood(
                    gradient = if (heavy) colors(0xFF4A7BA8, 0xFF3B6A94, 0xFF2E5478) else colors(0xFF6BA4DC, 0xFF4E85C0, 0xFF3B6A9E),
                    cloudiness = 0.95f,
                    wet = true,
                    snow = snow,
                    heavy = heavy,
                )
            } else {
                // Only full cover (1.0) picks the grey gradient. For example, a dry code 2 stays
                // at 0.55 and keeps the blue one.
                SkyMood(
                    gradient = if (cloudiness == 1.0f) colors(0xFF8FAFC9, 0xFF7295B4, 0xFF5B7C99) else colors(0xFF4FA3EC, 0xFF3C8AD9, 0xFF2B6FBC),
                    cloudiness = cloudiness,
                )
            }
        }

        private fun colors(top: Long, middle: Long, bottom: Long) = listOf(
            Color(top), Color(middle), Color(bottom),
        )
    }
}
