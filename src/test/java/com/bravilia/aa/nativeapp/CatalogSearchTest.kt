package com.bravilia.aa.nativeapp

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Home's search tile after the catalog sync: the search screen of the signed-in account. */
abstract class CatalogSearchFlow : CatalogSyncFlow() {
    protected fun search() = model.mutableScreen.value as? SessionScreen.Search

    /** Types [query]; its load waits out the 300 ms debounce on the main looper's clock. */
    protected fun type(query: String) {
        model.setProductQuery(query)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
    }

    /** Waits for the list of [query] to settle and returns its product ids. */
    protected fun listed(query: String): List<String> {
        until { search()?.let { !it.loading && it.query == query && it.catalogQuery?.text == query } == true }
        return search()!!.products.map { it.id }
    }

    protected fun searching(user: String = "demo_manager", then: (SessionViewModel) -> Unit) = synced(user) { model ->
        model.openSearch()
        until { search()?.let { !it.loading && !it.refreshing && it.products.isNotEmpty() } == true }
        then(model)
    }
}

/** The search tile lists the catalog; text narrows it, with the count and no further page. */
class CatalogSearchTest : CatalogSearchFlow() {
    @Test
    fun textSearchListsMatchingProducts() = searching { model ->
        assertTrue(search()!!.products.size >= 6)
        type("milk")
        assertEquals(setOf("1001", "1006"), listed("milk").toSet())
        assertEquals(2, search()!!.productCount)
        assertFalse(search()!!.hasMore)
        type("4600000000059")
        assertEquals(listOf("1005"), listed("4600000000059"))
        model.closeSearch()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }
}

/** Sort by name, a subgroup facet with its options, and the store choice. */
class CatalogSortFilterTest : CatalogSearchFlow() {
    @Test
    fun sortAndFilterReorderAndNarrowTheList() = searching { model ->
        model.sortCatalog(CatalogSort(CatalogSortField.Name, descending = false))
        until { search()?.let { !it.loading && it.sort.field == CatalogSortField.Name } == true }
        val names = search()!!.products.map { it.name }
        assertEquals(names.sortedBy { it.lowercase() }, names)
        val options = runBlocking { model.catalogFilterOptions(CatalogFilters(), CatalogFacet.Subgroup2) }
        assertTrue(options.containsAll(listOf("Bread", "Milk")))
        model.filterCatalog(CatalogFilters(facets = mapOf(CatalogFacet.Subgroup2 to setOf("Bread"))))
        until { search()?.let { !it.loading && it.catalogFilters.count == 1 } == true }
        assertTrue(search()!!.products.map { it.id }.contains("1002"))
        assertTrue(search()!!.products.all { it.subgroup2 == "Bread" })
        // The sort chosen here is the one the next search starts with.
        assertEquals(CatalogSortField.Name, model.preferredCatalogSort(search()!!.home.session).field)
    }
}

/** The store choice: the list keeps the store's products, their cards compare prices against it; none brings all back. */
class CatalogStoreChoiceTest : CatalogSearchFlow() {
    @Test
    fun storeChoiceNarrowsTheListAndPricesAgainstIt() = searching { model ->
        val all = search()!!.products.map { it.id }.toSet()
        model.selectCatalogSearchStore("S01")
        until { search()?.let { !it.loading && it.catalogStore == "S01" } == true }
        assertEquals(setOf("1001", "1003", "1005"), search()!!.products.map { it.id }.toSet())
        assertEquals("S01", search()!!.catalogCards.getValue("1001").comparison?.selected?.code)
        model.selectCatalogSearchStore(null)
        until { search()?.let { !it.loading && it.catalogStore == null } == true }
        assertEquals(all, search()!!.products.map { it.id }.toSet())
        assertEquals(null, search()!!.catalogCards.getValue("1001").comparison)
    }
}

/** The card's reports action lists the product's rows in the archived reports, newest first; back returns to the card. */
class CatalogReportsTest : CatalogScreensFlow() {
    @Test
    fun reportHistoryListsTheProductsArchivedRows() = searching { model ->
        openCard("1001")
        cardAction(R.string.catalog_product_reports)
        until { search()?.productReports?.let { !it.loading } == true }
        val entries = search()!!.productReports!!.entries!!
        assertEquals(listOf("S02" to seeded("15.12.2026"), "S01" to seeded("14.12.2026")), entries.map { it.store to it.date })
        assertEquals("Maria Manager", entries.last().manager)
        until { drawn("S02 · ${seeded("15.12.2026")}") }
        model.closeSearch()
        assertEquals(null, search()?.productReports)
        assertEquals("1001", search()!!.selected?.id)
    }
}

/** The card's price tag offers the formats and the print stores; queueing it ends in AuthApi's loopback refusal. */
class CatalogPriceTagTest : CatalogSearchFlow() {
    @Test
    fun priceTagStepsEndInTheLoopbackRefusal() = searching { model ->
        model.openCatalogPriceTag(search()!!.products.first { it.id == "1001" })
        until { search()?.priceTag is StorefrontPriceTag.Format }
        assertTrue((search()!!.priceTag as StorefrontPriceTag.Format).stores.any { it.code == "S01" })
        model.chooseStorefrontPriceTag(StorefrontPriceTagFormat.Standard, 2)
        assertEquals(2, (search()!!.priceTag as StorefrontPriceTag.Store).quantity)
        model.queueStorefrontPriceTag("S01")
        until { search()?.priceTag is StorefrontPriceTag.Result }
        assertEquals(R.string.storefront_price_tag_failed, (search()!!.priceTag as StorefrontPriceTag.Result).message)
        model.closeStorefrontPriceTag()
        assertEquals(null, search()!!.priceTag)
    }
}
