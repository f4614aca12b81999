package com.bravilia.aa.nativeapp

import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search screens as Home's search tile draws them. */
abstract class CatalogScreensFlow : CatalogSearchFlow() {
    protected fun drawn(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    protected fun product(id: String) = search()!!.products.first { it.id == id }

    protected fun described(text: String) = compose.onAllNodesWithContentDescription(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    protected val context get() = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>()

    /** Taps [id]'s row in the list: its card opens. */
    protected fun openCard(id: String) {
        compose.onAllNodesWithText(product(id).name)[0].performSemanticsAction(SemanticsActions.OnClick)
        until { search()?.selected?.id == id }
    }

    /** Opens the card's actions (its long press, given as its click action) and taps [label]. */
    protected fun cardAction(label: Int) {
        val actions = context.getString(R.string.catalog_product_actions)
        until { described(actions) }
        // The card's image is recorded as it is drawn; Robolectric's window draws only when asked.
        app.onActivity { val view = it.window.decorView; view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888))) }
        compose.onAllNodesWithContentDescription(actions)[0].performSemanticsAction(SemanticsActions.OnClick)
        until { drawn(context.getString(label)) }
        compose.onAllNodesWithText(context.getString(label))[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The rows of the card's store table: its header, its fields after the two in the header, and its days of sales. */
    protected fun tableRows() = compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount
}

/** A product's subgroup (УГ2) lists the subgroup's products on its own screen; back returns to the list. */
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

/** A product's row opens its card: its article and barcode, its stores' stock, prices and daily sales (the table's last days), as the manager may see them all. */
class CatalogProductCardTest : CatalogScreensFlow() {
    @Test
    fun productCardShowsTheProduct() = searching { model ->
        openCard("1001")
        until { drawn("Milk 3.2% 1 l") && drawn("12 · 3 д.") && described("Цена продажи · Central, 1 Main Street") }
        assertTrue(described("Артикул: 1001") && described("Штрихкод: 4600000000011"))
        val yesterday = seeded("2026-12-16").let { "${it.substring(8)}.${it.substring(5, 7)}" }
        until { tableRows() > CatalogStoreField.entries.size }
        compose.onNode(hasScrollToIndexAction()).performScrollToKey(seeded("2026-12-16"))
        until { described("Продажи за $yesterday · Central, 1 Main Street · 15") }
        assertTrue(described("Продажи за $yesterday · North, 12 River Road · 7"))
    }
}

/**
 * The product card by permission: the stand-in's users/permissions hides the warehouse worker's sale price and daily
 * sales, and his role sees no other store: his card holds his store's stock only.
 */
class CatalogProductCardPermissionTest : CatalogScreensFlow() {
    @Test
    fun hiddenMetricsStayOffTheCard() = searching("demo_warehouse") { model ->
        openCard("1001")
        until { described("Остаток · North, 12 River Road") }
        // No days of sales follow the fields, and the price row is left out.
        assertTrue(tableRows() < CatalogStoreField.entries.size)
        assertFalse(described("Цена продажи"))
        assertFalse(described("Central, 1 Main Street"))
    }
}

/** The card's actions start a note with the card's image; closing it returns to the card. */
class CatalogCardNoteTest : CatalogScreensFlow() {
    @Test
    fun cardsNoteCarriesItsImage() = searching { model ->
        openCard("1001")
        until { drawn("12 · 3 д.") }
        cardAction(R.string.catalog_product_note)
        until { model.mutableScreen.value is SessionScreen.NoteDraft }
        val draft = model.mutableScreen.value as SessionScreen.NoteDraft
        assertEquals(1, draft.form.photos.size)
        model.closeNoteDraft()
        until { search()?.selected?.id == "1001" }
    }
}

/** The card's name offers the product's web search, which opens the browser on it. */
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

/** The card's photos action lists the product's archived photos by store; one opened full size is shared and saved. */
class CatalogGalleryTest : CatalogScreensFlow() {
    /**
     * The save's Toast follows its write on the IO dispatcher. The rule's composition dispatcher is by default an
     * unconfined one, which resumes it on the IO thread (where Toast needs a looper); the app's main dispatcher
     * resumes it on the main thread, as this standard one does.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:org.junit.Rule
    override val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

    @Test
    fun galleryListsAndOpensTheProductsPhotos() = searching { model ->
        openCard("1002")
        cardAction(R.string.catalog_product_photos)
        until { search()?.photoGallery?.loading == false }
        val gallery = search()!!.photoGallery!!
        assertEquals(listOf("S01" to seeded("15.12.2026")), gallery.photos.map { it.store to it.dateLabel })
        until { drawn(seeded("15.12.2026")) }
        model.selectCatalogGalleryPhoto(gallery.id, gallery.photos.single())
        val store = context.getString(R.string.culinary_photo_store, "S01")
        until { compose.onAllNodesWithContentDescription(store).fetchSemanticsNodes().isNotEmpty() }
        // The open photo is shared through the chooser.
        compose.onNodeWithContentDescription("Поделиться").performSemanticsAction(SemanticsActions.OnClick)
        var shared: android.content.Intent? = null
        until { app.onActivity { shared = org.robolectric.Shadows.shadowOf(it).nextStartedActivity }; shared?.action == android.content.Intent.ACTION_CHOOSER }
        assertEquals(android.content.Intent.ACTION_SEND, shared!!.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!.action)
        // Saved as a new row of the pictures' MediaStore (Robolectric's resolver records the rows; the stream takes the bytes).
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = org.robolectric.Shadows.shadowOf(context.contentResolver)
        val bytes = java.io.ByteArrayOutputStream()
        (1..9).forEach { resolver.registerOutputStreamSupplier(android.net.Uri.parse("$images/$it")) { bytes } }
        compose.onAllNodesWithContentDescription("Сохранить")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The save's message follows its write.
        until { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.archive_photo_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val row = resolver.insertStatements.single { it.uri == images }.contentValues
        assertEquals("Pictures/Art-Analytics", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(bytes.size() > 0)
        model.closeCatalogProductGallery()
        assertEquals(null, search()!!.photoGallery)
    }
}

/** A barcode marked on a gallery photo opens its product's card, leaving the gallery. */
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

/** The quick panel over Home searches the catalog for typed text. */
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

/** The quick panel's scanner button over a screen opens the barcode scanner; back returns there. */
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

/** The quick panel over the instruction finds typed text, a product opens, back returns there. */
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

/** The catalog filters' facet chooser: reset clears the typed search together with the selection. */
class CatalogFacetResetTest : CatalogScreensFlow() {
    @Test
    fun resetClearsTheFacetSearch() = searching { _ ->
        compose.onNodeWithContentDescription(context.getString(R.string.catalog_filters)).performSemanticsAction(SemanticsActions.OnClick)
        val subgroups = context.getString(R.string.catalog_filter_choose_subgroups2)
        until { drawn(context.getString(R.string.catalog_filter_reset)) }
        // The sheet's list (the last one drawn) brings the facet's row into view.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(subgroups))
        compose.onAllNodesWithText(subgroups)[0].performSemanticsAction(SemanticsActions.OnClick)
        val field = context.getString(R.string.catalog_facets_search)
        until { described(field) }
        compose.onNodeWithContentDescription(field).performTextInput("Bre")
        val typed = { compose.onNodeWithContentDescription(field).fetchSemanticsNode().config[SemanticsProperties.EditableText].text }
        until { typed() == "Bre" }
        compose.onAllNodesWithText(context.getString(R.string.catalog_filter_reset)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertEquals("", typed())
    }
}
