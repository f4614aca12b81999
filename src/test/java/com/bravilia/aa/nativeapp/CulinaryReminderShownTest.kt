/*
 * Signs in as a seller and waits for Home's reminder about store N01. It taps the first
 * "Заполнить" button and checks that the culinary screen opened on that store and the current
 * culinary day.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** In the started app: a store's unfilled control point is reminded over Home and opens the day. */
class CulinaryReminderShownTest : SignInFlow() {
    @Test
    fun reminderOpensTheStoresDay() {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Магазин N01: пора внести данные", substring = true).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithText("Заполнить").onFirst().performClick()
        compose.waitUntil(30_000) { idled { model.mutableScreen.value is SessionScreen.Culinary } }
        val culinary = model.mutableScreen.value as SessionScreen.Culinary
        // Compares store and day as one pair, so a failure shows both.
        assertEquals("N01" to culinaryDay(), culinary.store to culinary.day)
    }
}
