package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * From the app's start: a position's check with a photo (taken through the
 * camera, removed, taken again, opened and marked up, the marked photo kept) and an exclusion date saved to the stand-in
 * with the print format asked after the save, then reset by its author.
 */
class NoSalesCheckTest : NoSalesStoreFlow() {
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun milk() = (model.mutableScreen.value as? SessionScreen.NoSales)?.rows?.firstOrNull { it.id == "ns-S01-1001" }
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun check() = model.mutableScreen.value as? SessionScreen.NoSales

    /** The panel's camera button; the camera's stand-in answers with a shot written where the capture asked. */
    private fun takePhoto(): String {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Добавить фото").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        var camera: Intent? = null
        compose.waitUntil(15_000) { idled { app.onActivity { camera = shadowOf(it).nextStartedActivity }; camera?.action == MediaStore.ACTION_IMAGE_CAPTURE } }
        // The capture's file, made empty just before the camera was asked.
        val cache = ApplicationProvider.getApplicationContext<Application>().cacheDir
        val shot = File(cache, "culinary-camera").listFiles()!!.filter { it.length() == 0L }.maxBy { it.lastModified() }
        shot.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        app.onActivity { shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent()) }
        compose.waitUntil(15_000) { idled { check()?.inspectionPhoto == shot } }
        return shot.name
    }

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
        // Excluded from the report until a week on (the reset clears it).
        val until = java.time.LocalDate.now().plusDays(7).toString()
        compose.onNode(hasSetTextAction() and hasText("Исключить до", substring = true)).performScrollTo().performTextReplacement(until)
        // A shot is taken, then removed: the panel offers the camera again.
        takePhoto()
        compose.onNodeWithContentDescription("Удалить фото").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { idled { check()?.run { inspectionPhoto == null && inspectionPhotoRemoved } == true && shows("Добавить фото") } }
        // Another shot is opened and marked up; the marked photo becomes the check's.
        val shot = takePhoto()
        compose.waitUntil(15_000) { idled { compose.onAllNodesWithContentDescription("Просмотр фото").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Просмотр фото").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { idled { compose.onAllNodesWithContentDescription("Разметка").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Разметка").performClick()
        compose.waitUntil(15_000) { idled { compose.onAllNodesWithContentDescription("Выделение").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Выделение").performTouchInput { swipe(center, center + Offset(120f, 60f), 300) }
        compose.onNodeWithText("Готово").performClick()
        compose.waitUntil(30_000) { idled { check()?.inspectionPhoto?.let { it.name != shot && it.isFile } == true } }
        assertTrue(check()!!.inspectionPhoto!!.name.startsWith("culinary-mark-"))
        tap("Сохранить проверку")
        // A wrong price tag saved with no print format: the print sheet asks for one, and the chosen format goes with the check.
        compose.waitUntil(30_000) { idled { shows("Отправить на печать") } }
        compose.onNode(hasText("Стандартный") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Отправить на печать").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) {
            idled { milk()?.run { showcase == 2 && priceTag == 0 && priceTagType == "standard" && excludeUntil?.startsWith(until) == true && userName == "Maria Manager" && photoUrl?.startsWith("/uploads/nosales_photos/") == true } == true }
        }
        compose.runOnIdle { model.editInspection(milk()!!) }
        compose.waitUntil(30_000) { idled { shows("Сбросить проверку") } }
        tap("Сбросить проверку")
        compose.waitUntil(30_000) { idled { milk()?.run { checkedAt == null && showcase == null && excludeUntil == null } == true && !shows("Сохранить проверку") } }
    }
}
