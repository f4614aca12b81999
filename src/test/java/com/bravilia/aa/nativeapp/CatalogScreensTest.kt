package com.bravilia.aa.nativeapp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search screens as Home's search tile draws them. */
abstract class CatalogScreensFlow : CatalogSearchFlow() {
    protected fun drawn(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    protected fun product(id: String) = search()!!.products.first { it.id == id }
}

/** Job A4.4: a product's subgroup (УГ2) lists the subgroup's products on its own screen; back returns to the list. */
class CatalogSubgroupScreenTest : CatalogScreensFlow() {
    @Test
    fun subgroupScreenListsItsProducts() = searching { model ->
        assertTrue(drawn("Milk 3.2% 1 l"))
        model.openSearchSubgroup(product("1001"))
        until { search()?.subgroup?.loading == false }
        assertEquals(setOf("1001", "1005", "1006"), search()!!.subgroup!!.items.map { it.product.id }.toSet())
        until { drawn("Kefir 2.5% 0.9 l") }
        model.closeSearch()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }
}

/** Job A4.5: the product card shows the product and its stores' stock. */
class CatalogProductCardTest : CatalogScreensFlow() {
    @Test
    fun productCardShowsTheProduct() = searching { model ->
        model.openCatalogProduct(product("1001"))
        until { drawn("Milk 3.2% 1 l") && drawn("12 · 3 д.") }
        assertEquals("1001", search()!!.selected!!.id)
    }
}

/** Job A4.5's internet lookup: the card's name offers the product's web search, which opens the browser on it. */
class CatalogProductLookupTest : CatalogScreensFlow() {
    @Test
    fun productNameOpensItsWebSearch() = searching { model ->
        model.openCatalogProduct(product("1001"))
        until { compose.onAllNodesWithContentDescription("Поиск товара…").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Поиск товара…").performSemanticsAction(SemanticsActions.OnClick)
        until { drawn("Поиск товара…") }
        compose.onNodeWithText("Поиск товара…").performSemanticsAction(SemanticsActions.OnClick)
        var opened: android.content.Intent? = null
        until { app.onActivity { opened = org.robolectric.Shadows.shadowOf(it).nextStartedActivity }; opened != null }
        assertEquals("https://yandex.ru/search/?text=Milk%203.2%25%201%20l", opened!!.dataString)
    }
}

/** Job A4.7: the product's photos from the archive by store, one opened full size and shared. */
class CatalogGalleryTest : CatalogScreensFlow() {
    @Test
    fun galleryListsAndOpensTheProductsPhotos() = searching { model ->
        model.openCatalogProductGallery(product("1002"))
        until { search()?.photoGallery?.loading == false }
        val gallery = search()!!.photoGallery!!
        assertEquals(listOf("S01" to seeded("15.12.2026")), gallery.photos.map { it.store to it.dateLabel })
        until { drawn(seeded("15.12.2026")) }
        model.selectCatalogGalleryPhoto(gallery.id, gallery.photos.single())
        val store = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(R.string.culinary_photo_store, "S01")
        until { compose.onAllNodesWithContentDescription(store).fetchSemanticsNodes().isNotEmpty() }
        // The open photo is shared through the chooser.
        compose.onNodeWithContentDescription("Поделиться").performSemanticsAction(SemanticsActions.OnClick)
        var shared: android.content.Intent? = null
        until { app.onActivity { shared = org.robolectric.Shadows.shadowOf(it).nextStartedActivity }; shared?.action == android.content.Intent.ACTION_CHOOSER }
        assertEquals(android.content.Intent.ACTION_SEND, shared!!.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!.action)
        model.closeCatalogProductGallery()
        assertEquals(null, search()!!.photoGallery)
    }
}

/** Job A4.7's scan: a barcode marked on a gallery photo opens its product's card, leaving the gallery. */
class CatalogGalleryScanTest : CatalogScreensFlow() {
    @Test
    fun barcodeMarkedOnAGalleryPhotoOpensItsProduct() = searching { model ->
        model.openCatalogProductGallery(product("1002"))
        until { search()?.photoGallery?.loading == false && drawn(seeded("15.12.2026")) }
        val gallery = search()!!.photoGallery!!
        model.selectCatalogGalleryPhoto(gallery.id, gallery.photos.first { it.store == "S01" && it.dateLabel == seeded("15.12.2026") })
        until { compose.onAllNodesWithContentDescription("Найти штрихкод").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Найти штрихкод").performClick()
        until { drawn("Поиск штрихкода") }
        compose.onAllNodesWithContentDescription("Фото").onLast().performTouchInput { swipe(topLeft + Offset(5f, 5f), bottomRight - Offset(5f, 5f)) }
        compose.onNodeWithText("Распознать").performClick()
        until { search()?.selected != null }
        assertEquals("1002", search()!!.selected!!.id)
        assertEquals(null, search()!!.photoGallery)
    }
}

/** Job A4.9: the quick panel over Home searches the catalog for typed text. */
class CatalogQuickSearchTest : CatalogScreensFlow() {
    @Test
    fun quickPanelSearchesTypedText() = synced { model ->
        compose.onNodeWithContentDescription("Текстовый поиск").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("milk")
        compose.onNode(hasSetTextAction()).performImeAction()
        until { search()?.let { !it.loading && !it.refreshing && it.query == "milk" && it.products.isNotEmpty() } == true }
        assertEquals(setOf("1001", "1006"), search()!!.products.map { it.id }.toSet())
        assertTrue(compose.onAllNodesWithContentDescription("Текстовый поиск").fetchSemanticsNodes().isEmpty())
    }
}

/** Job A4.9's scanner: the panel's scanner button over a screen opens the barcode scanner; back returns there. */
class CatalogQuickScannerTest : CatalogScreensFlow() {
    @Test
    fun quickPanelOpensTheScanner() = synced { model ->
        model.openInstruction()
        compose.onNodeWithContentDescription("Сканер штрихкода").performSemanticsAction(SemanticsActions.OnClick)
        until { search()?.scanner != null }
        model.closeSearch()
        assertTrue(model.mutableScreen.value is SessionScreen.Instruction)
    }
}

/** Job A4.9 over another screen: the panel over the instruction finds typed text, a product opens, back returns there. */
class CatalogQuickSearchOverScreenTest : CatalogScreensFlow() {
    @Test
    fun quickPanelOverAScreenOpensAProduct() = synced { model ->
        model.openInstruction()
        compose.onNodeWithContentDescription("Текстовый поиск").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kefir")
        compose.onNode(hasSetTextAction()).performImeAction()
        until { search()?.let { !it.loading && !it.refreshing && it.query == "kefir" } == true && drawn("Kefir 2.5% 0.9 l") }
        compose.onNodeWithText("Kefir 2.5% 0.9 l").performClick()
        until { search()?.selected != null }
        assertEquals("Kefir 2.5% 0.9 l", search()!!.selected!!.name)
        model.closeSearch()
        assertTrue(model.mutableScreen.value is SessionScreen.Instruction)
    }
}
