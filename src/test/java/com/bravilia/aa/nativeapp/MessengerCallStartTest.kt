package com.bravilia.aa.nativeapp

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Job 10 from the app's start (built for https://platform.example, see MessengerStartTest): the
 * direct chat's call button starts a call and draws the call screen, waiting for Dmitry Director
 * (no media here); its end button leaves the call. A tapped call notice then opens the messenger
 * with the invite, which the decline button turns down.
 */
class MessengerCallStartTest : MessengerFlow() {
    @Test
    fun callFromTheChatAndFromItsNotice() {
        if (!openDirectChat()) return
        tapDescribed(model.app.getString(R.string.messenger_call_dial_person, "Dmitry Director"))
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.current?.joined == true && shows(text(R.string.messenger_call_waiting)) } }
        assertEquals(listOf("102"), model.messengerCalls.state.value.current!!.pending.map { it.id })
        compose.onAllNodesWithText("\uF762")[0].performClick()
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.current == null } }

        // The tap's intent as MainActivity hands it on (onNewIntent).
        app.onActivity { model.openPushTarget(Intent(it, MainActivity::class.java).putExtra("type", "conference_invite").putExtra("roomId", "conf_notice")) }
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.incoming?.room == "conf_notice" } }
        tapDescribed(text(R.string.messenger_call_decline))
        compose.waitUntil(30_000) { idled { model.messengerCalls.state.value.incoming == null } }
    }

    private fun tapDescribed(label: String) {
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithContentDescription(label)[0].performClick()
    }
}
