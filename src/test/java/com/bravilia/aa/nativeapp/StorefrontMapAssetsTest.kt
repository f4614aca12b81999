/*
 * Maps six store titles to bundled floor-plan files and checks that a title with no plan yields
 * null. It loads every plan and requires its interactive elements to carry unique numbers. It then
 * resolves cells of shtb.json against a StorefrontMapIndex, both directly and through a base
 * number.
 */
package com.bravilia.aa.nativeapp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The six floor plans: each store title finds its plan, every plan parses, and storefronts join its cells. */
@RunWith(AndroidJUnit4::class)
class StorefrontMapAssetsTest {
    private val assets = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().assets

    /**
     * Only the code and title affect the lookup; both counts are zero.
     */
    private fun store(code: String, title: String) =
        StorefrontStore(StoreSnapshot("https://api.example", "demo", "102", code, title), 0, 0)

    @Test
    fun everyPlanParsesAndJoinsItsStorefronts() {
        // The titles differ in case and in where the marker sits, such as "стм" in lower case and
        // "Дуговая ДУГ" with the marker at the end.
        val plans = listOf("ШТБ, 3 Lake Street", "ГРБ", "Дуговая ДУГ", "ЦВТ", "стм", "Оазис ОАЗ").map { storefrontMapAsset(store("X", it)) }
        assertEquals(listOf("shtb.json", "grb.json", "dug.json", "cvt.json", "stm.json", "oaz.json"), plans)
        assertNull(storefrontMapAsset(store("S01", "Central, 1 Main Street")))
        for (plan in plans) {
            val document = runBlocking { loadStorefrontMapContent(plan, assets) }.document
            assertNotNull(plan, document)
            val numbers = document!!.elements.filter { it.kind.interactive }.map { it.number }
            // A list whose size equals the size of its set has no duplicate numbers among the
            // interactive cells.
            assertEquals(plan, numbers.size, numbers.toSet().size)
        }
        val shtb = runBlocking { loadStorefrontMapContent("shtb.json", assets) }.document!!
        val entry = { id: String, name: String -> StorefrontEntry(id, name, null, null, null, null, null, null, false) }
        val index = StorefrontMapIndex(listOf(entry("sf-401", "1 - Молочная продукция"), entry("sf-407", "7 - Бакалея")))
        // A cell under its own number joins directly; the add-on "7,1" joins storefront 7 through its base.
        assertEquals(StorefrontMapMatch(entry("sf-401", "1 - Молочная продукция"), viaBase = false), index.resolve(shtb.find("1")!!))
        assertEquals(true, index.resolve(shtb.elements.first { it.number == "7,1" })?.viaBase)
        // A wall is not matched to any storefront.
        assertNull(index.resolve(shtb.elements.first { it.kind == StorefrontMapKind.Wall }))
        // find also accepts a name fragment; "крупы" lands on cell 8.
        assertTrue(shtb.find("крупы")?.number == "8")
    }
}
