/*
 * Renders the emoji picker under Robolectric in a bare ComponentActivity and taps an emoji. It
 * checks that the picker's callback, through insertMessengerEmoji, puts the emoji into a
 * TextFieldValue at its caret.
 */
package com.bravilia.aa.nativeapp

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The emoji picker reads its asset and a tapped emoji goes in at the caret. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessengerEmojiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tappedEmojiIsInsertedAtTheCaret() {
        // The caret starts at offset 1, between a and b.
        var composer = TextFieldValue("ab", TextRange(1))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MessengerEmojiPicker(dark = false) { composer = insertMessengerEmoji(composer, it) }
        }
        // onFirst picks one node even if the emoji's text matches several nodes.
        compose.onAllNodesWithText("😁").onFirst().performClick()
        // The emoji is two UTF-16 chars, so inserting it at 1 gives a😁b and moves the caret from 1
        // to 3, just past it.
        assertEquals(TextFieldValue("a😁b", TextRange(3)), composer)
        // With a and b removed, only the inserted emoji is left, and messengerEmojiOnly must
        // accept it.
        assertTrue(messengerEmojiOnly(composer.text.filter { it !in "ab" }))
    }
}
