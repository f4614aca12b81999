/*
 * Covers instruction practice two ways. InstructionPracticeStartTest goes through the UI: from
 * Home it opens the instruction, steps to the lesson whose button opens the Central store, and
 * checks the first unchecked position by tapping "1" twice. It expects one more checked row, and
 * closing the practice to return to the Instruction screen. InstructionPracticeRulesTest calls
 * InstructionPractice directly: refused values, a non-JPEG photo and an unknown store leave the
 * position unchanged, and a JPEG save keeps its user name and photo until reset clears both.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** From Home's instruction tile, the third lesson's store opens its practice; a check is filled in and saved. */
class InstructionPracticeStartTest : NotesFlow() {
    @Test
    fun lessonOpensPracticeAndACheckIsSaved() {
        signIn("demo_seller", "demo-pass") as SessionScreen.Home
        tap(text(R.string.home_instruction))
        compose.waitUntil(10_000) { idled { model.mutableScreen.value is SessionScreen.Instruction } }
        // Two steps forward reach the lesson that shows the store's open button.
        model.nextInstructionStep()
        model.nextInstructionStep()
        tap("Открыть «ТЦ Центральный»")
        compose.waitUntil(10_000) { idled { model.mutableScreen.value is SessionScreen.InstructionPractice } }
        assertEquals(InstructionStore.Central, (model.mutableScreen.value as SessionScreen.InstructionPractice).store)

        // Keeps only the text before '%', the fixed part of a formatted string. It is matched as a
        // substring, so each checked row's line is counted.
        val checked = text(R.string.instruction_practice_checked).substringBefore('%')
        fun checkedRows() = compose.onAllNodesWithText(checked, substring = true).fetchSemanticsNodes().size
        // A fresh InstructionPractice gives the positions the screen draws. The test picks the
        // first with no checkedAt, so saving it adds exactly one checked row.
        val first = InstructionPractice("").positions(InstructionStore.Central.code).first { it.row.checkedAt == null }
        compose.waitUntil(10_000) { idled { shows(first.row.productName!!) } }
        val before = checkedRows()
        tap(first.row.productName!!)
        // The editor's choices: showcase first, then price tag.
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText("1").fetchSemanticsNodes().size == 2 } }
        compose.onAllNodesWithText("1")[0].performClick()
        compose.onAllNodesWithText("1")[1].performClick()
        tap(text(R.string.instruction_practice_save))
        // The save must add exactly one checked row to the count taken before the tap.
        compose.waitUntil(10_000) { idled { checkedRows() == before + 1 } }
        model.closeInstructionPractice()
        assertTrue(model.mutableScreen.value is SessionScreen.Instruction)
    }
}

/** The practice's own rules: values the no-sales check refuses, a photo that is no JPEG, and a reset. */
class InstructionPracticeRulesTest {
    /**
     * A fixed startedAt; the later save passes a now that is 100_000 ms after it.
     */
    private val practice = InstructionPractice("Tester", startedAt = 1_750_000_000_000L)
    private val store = InstructionStore.Central.code
    private val check = practice.positions(store).first()

    @Test
    fun refusedValuesAndPhotoLeaveTheCheckAsItWas() {
        val id = check.row.id
        // A first value of 4 is refused; the saved case below uses 1.
        assertEquals(InstructionPracticeSave.InvalidValues, practice.save(store, id, NoSalesChoice(4, 1, "", "")))
        // Three bytes that do not begin with the JPEG start marker.
        assertEquals(InstructionPracticeSave.InvalidPhoto, practice.save(store, id, NoSalesChoice(1, 1, "", ""), byteArrayOf(1, 2, 3)))
        // The North store holds no position with this id.
        assertEquals(InstructionPracticeSave.Missing, practice.save(InstructionStore.North.code, id, NoSalesChoice(1, 1, "", "")))
        // None of the three refusals changed the stored position.
        assertEquals(check, practice.position(store, id))
    }

    @Test
    fun savedCheckKeepsItsJpegUntilReset() {
        val id = check.row.id
        // Begins with FF D8 FF, the JPEG start-of-image marker and the first byte of the next
        // marker.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0)
        assertEquals(InstructionPracticeSave.Saved, practice.save(store, id, NoSalesChoice(1, 0, "", ""), jpeg, now = 1_750_000_100_000L))
        val saved = practice.position(store, id)!!.row
        // userName comes from the constructor's "Tester".
        assertEquals("Tester", saved.userName)
        assertTrue(practice.photo(store, id)!!.contentEquals(jpeg))
        // Reset returns true for an existing position and clears both checkedAt and the photo.
        assertTrue(practice.reset(store, id))
        assertEquals(null, practice.position(store, id)!!.row.checkedAt)
        assertEquals(null, practice.photo(store, id))
    }
}
