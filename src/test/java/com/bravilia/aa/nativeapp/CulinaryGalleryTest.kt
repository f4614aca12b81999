package com.bravilia.aa.nativeapp

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** In the started app: a dish's checkpoint photo opens the gallery, with the previous day beside it. */
class CulinaryGalleryTest : SignInFlow() {
    @Test
    fun galleryShowsThePhotoAndThePreviousDay() {
        signIn("nash_seller", "nash-pass") as SessionScreen.Home
        model.openCulinary()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Culinary)?.loading == false } }
        model.setCulinaryDay(seeded("2026-12-15"))
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Culinary).let { !it.loading && it.day == seeded("2026-12-15") } } }
        model.openCulinaryGallery("2001", seeded("2026-12-15"), CulinarySlot.Morning)
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(seeded("15.12.2026")).fetchSemanticsNodes().isNotEmpty() } }
        // The photo itself, downloaded from the stand-in, carries the store's code.
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription("Магазин: N01").fetchSemanticsNodes().isNotEmpty() } }
        // Share hands the photo, staged by the model, to the system's chooser.
        // The quick search panel floats over the button's place on the test's small screen: its click action is used.
        compose.onAllNodesWithContentDescription("Поделиться")[0].performSemanticsAction(SemanticsActions.OnClick)
        var started: Intent? = null
        compose.waitUntil(30_000) { idled { app.onActivity { started = shadowOf(it).nextStartedActivity }; started != null } }
        assertEquals(Intent.ACTION_SEND, started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        compose.onAllNodesWithContentDescription("Показать прошлые")[0].performClick()
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithContentDescription(seeded("14.12.2026, 09:00")).fetchSemanticsNodes().isNotEmpty() } }
    }
}
