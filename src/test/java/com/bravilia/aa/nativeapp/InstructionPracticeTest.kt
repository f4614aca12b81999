package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Area A1, job 8: from Home's instruction tile, the third lesson's store opens its practice; a check is filled in and saved. */
class InstructionPracticeStartTest : NotesFlow() {
    @Test
    fun lessonOpensPracticeAndACheckIsSaved() {
        signIn("demo_seller", "demo-pass") as SessionScreen.Home
        tap(text(R.string.home_instruction))
        compose.waitUntil(10_000) { idled { model.mutableScreen.value is SessionScreen.Instruction } }
        model.nextInstructionStep()
        model.nextInstructionStep()
        tap("Открыть «ТЦ Центральный»")
        compose.waitUntil(10_000) { idled { model.mutableScreen.value is SessionScreen.InstructionPractice } }
        assertEquals(InstructionStore.Central, (model.mutableScreen.value as SessionScreen.InstructionPractice).store)

        val first = InstructionPractice("").positions(InstructionStore.Central.code).first { it.row.checkedAt == null }
        tap(first.row.productName!!)
        // The editor's choices: showcase first, then price tag.
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText("1").fetchSemanticsNodes().size == 2 } }
        compose.onAllNodesWithText("1")[0].performClick()
        compose.onAllNodesWithText("1")[1].performClick()
        tap(text(R.string.instruction_practice_save))
        compose.waitUntil(10_000) {
            idled { compose.onAllNodesWithText(text(R.string.instruction_practice_checked).substringBefore('%'), substring = true).fetchSemanticsNodes().size > 0 }
        }
        model.closeInstructionPractice()
        assertTrue(model.mutableScreen.value is SessionScreen.Instruction)
    }
}
