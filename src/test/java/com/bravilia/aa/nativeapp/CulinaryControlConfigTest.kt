/*
 * Checks how culinary control settings decode from server JSON and how an edited field map is
 * turned back into a config object. Decoding fills fields missing from the JSON with defaults and
 * formats the rest as input text, which matches() then compares against. culinaryControlConfig
 * validates the whole map and returns null as soon as any field is rejected. Each test starts from
 * defaults and overrides one entry at a time.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CulinaryControlConfigTest {
    /**
     * Every CulinaryControlField maps to its default as text; the non-null result in the second
     * test shows that these defaults pass validation.
     */
    private val defaults = CulinaryControlField.entries.associateWith { it.default.toString() }

    @Test
    fun legacySettingsDecodeWithDefaultsAndMatchTheirOwnInput() {
        // This payload has no keys for the history days or the custom schedule, so the assertions
        // below show their fallbacks: customSchedule is false and HistoryDays reads "3".
        val settings = CulinaryControlSettings.decode(
            JSONObject().put("version", 3).put(
                "config",
                JSONObject().put("morning_hour", 7).put("afternoon_hour", 13).put("minimum_kg", "2.50")
                    .put("show_means_to_users", true),
            ),
        )
        assertFalse(settings.customSchedule)
        // The hour 7 comes back zero-padded as "07", and "2.50" loses its trailing zero to become
        // "2.5".
        assertEquals("07", settings.input[CulinaryControlField.Morning])
        assertEquals("2.5", settings.input[CulinaryControlField.Minimum])
        assertEquals("3", settings.input[CulinaryControlField.HistoryDays])
        // Minimum is compared by value, so "2.500" still matches. The boolean argument is compared
        // too: the same input matches with true and not with false.
        assertTrue(settings.matches(settings.input + (CulinaryControlField.Minimum to "2.500"), true))
        assertFalse(settings.matches(settings.input, false))
    }

    @Test
    fun savingMovesStockTimesOntoTheStockPointsInOrder() {
        val config = culinaryControlConfig(defaults, false, stockPoints = setOf(CulinaryControlPoint.Noon, CulinaryControlPoint.Evening))!!
        // Stock times 12:00 and 17:00 go to Morning and Afternoon; 09:00, 14:00, 20:00 to the rest.
        assertEquals(listOf(12, 17, 9, 14, 20), listOf("morning", "afternoon", "noon", "evening", "late").map { config.getInt("${it}_hour") })
        // Minimum is written as the string "1", not as a number.
        assertEquals("1", config.getString("minimum_kg"))
    }

    @Test
    fun badValuesRejectTheWholeConfig() {
        // Each override on its own nulls the whole result rather than dropping just that field.
        assertNull(culinaryControlConfig(defaults + (CulinaryControlField.Noon to "9"), false))
        assertNull(culinaryControlConfig(defaults + (CulinaryControlField.HistoryDays to "31"), false))
        assertNull(culinaryControlConfig(defaults + (CulinaryControlField.Minimum to "1.234"), false))
        assertNull(culinaryControlConfig(defaults + (CulinaryControlField.Carry to "x"), false))
        // Without a custom schedule only Morning before Afternoon is required.
        assertNull(culinaryControlConfig(defaults + (CulinaryControlField.Morning to "15"), false, customSchedule = false))
    }
}
