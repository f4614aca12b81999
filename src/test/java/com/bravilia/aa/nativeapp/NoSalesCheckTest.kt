package com.bravilia.aa.nativeapp

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

/** Area A5 jobs 3 and 4 from the app's start: a position's check with a photo saved to the stand-in, then reset by its author. */
class NoSalesCheckTest : NoSalesStoreFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun milk() = (model.mutableScreen.value as? SessionScreen.NoSales)?.rows?.firstOrNull { it.id == "ns-S01-1001" }
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun aPositionIsCheckedThenReset() {
        openCentralStore()
        compose.waitUntil(30_000) {
            idled { (model.mutableScreen.value as SessionScreen.NoSales).canEdit && model.mutableAccountSocketStatus.value?.connected == true }
        }
        // The card's edit entry takes the position's lock and opens its check.
        compose.runOnIdle { model.editInspection(milk()!!) }
        compose.waitUntil(30_000) { idled { shows("Сохранить проверку") } }
        tap("Смешан")
        tap("Неверный")
        tap("Стандартный")
        // The camera's shot (as the capture hands it on) goes with the check.
        val shot = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "shelf.jpg")
        shot.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.runOnIdle { model.setDraftPhoto(milk()!!, shot) }
        tap("Сохранить проверку")
        compose.waitUntil(30_000) {
            idled { milk()?.run { showcase == 2 && priceTag == 0 && priceTagType == "standard" && userName == "Maria Manager" && photoUrl?.startsWith("/uploads/nosales_photos/") == true } == true }
        }
        compose.runOnIdle { model.editInspection(milk()!!) }
        compose.waitUntil(30_000) { idled { shows("Сбросить проверку") } }
        tap("Сбросить проверку")
        compose.waitUntil(30_000) { idled { milk()?.run { checkedAt == null && showcase == null } == true && !shows("Сохранить проверку") } }
    }
}
