/*
 * Launches MainActivity with no saved session and waits up to 10 s for the sign-in string to be
 * shown.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startWithoutSavedSessionShowsSignIn() {
        val signIn = compose.activity.getString(R.string.sign_in)
        compose.waitUntil(10_000) {
            // idled runs the paused main looper before each check, so work posted to the main
            // looper reaches the screen.
            idled { compose.onAllNodesWithText(signIn).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
