/*
 * Drives the Compose UI as the seller: it opens the culinary screen, moves to the seeded day,
 * opens dish 2001's photos and follows one photo through the viewer into a note draft. Each step
 * waits up to 30 s for idled model state or a semantics node before acting, because the model
 * loads asynchronously.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * In the started app: a day's photos sheet lists the dish's photos; one opens in the
 * viewer, which hands it to a note draft (the send sheet's "Заметки").
 */
class CulinaryDayPhotosTest : SignInFlow() {
    @Test
    fun dayPhotoOpensAndGoesToANote() {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } } }
        model.openCulinaryDayPhotos("2001")
        // "Фото: 1" shows that the sheet lists one photo, the same count the draft must carry at
        // the end.
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Фото: 1").fetchSemanticsNodes().isNotEmpty() } }
        // A substring match on the author's name picks the first photo row.
        compose.onAllNodesWithText("Nash Seller", substring = true)[0].performClick()
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Магазин: N01").fetchSemanticsNodes().isNotEmpty() } }
        // The viewer is open once the photo labelled for N01 appears; its first "Внутри
        // приложения" control offers the "Заметки" target.
        compose.onAllNodesWithContentDescription("Внутри приложения")[0].performClick()
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Заметки").fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithText("Заметки")[0].performClick()
        // await returns once the screen is a NoteDraft, and its form must hold exactly the one
        // photo handed over.
        val draft = await<SessionScreen.NoteDraft>()
        assertEquals(1, draft.form.photos.size)
    }
}
