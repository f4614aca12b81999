package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signs in as a sales-dynamics login of "nash" and waits for the dashboard's card. */
abstract class SalesDynamicsFlow : SignInFlow() {
    protected fun shows(text: String) =
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }

    protected fun openDashboard() {
        signIn("demo_sales_one", "nash-pass") as SessionScreen.Home
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        shows("Динамика продаж")
    }
}

/**
 * Against the stand-in: a sales-dynamics login of "nash" opens the page from the
 * dashboard; the checks of the seeded no-sales report are compared with the store's sales before
 * and after, and the store filter narrows the figures.
 */
class AnalyticsSalesDynamicsTest : SalesDynamicsFlow() {
    @Test
    fun dashboardCardOpensTheSalesBeforeAndAfterTheChecks() {
        openDashboard()
        model.openSalesDynamics()
        compose.waitUntil(60_000) { idled { (model.mutableScreen.value as? SessionScreen.SalesDynamics)?.loading == false } }
        val dynamics = model.mutableScreen.value as SessionScreen.SalesDynamics
        val data = checkNotNull(dynamics.data) { "message ${dynamics.message}" }
        assertEquals(setOf("2001", "2002"), data.checks.map { it.position.product }.toSet())
        val summary = data.summary(14, null)
        assertTrue(summary.effects.single { it.check.position.product == "2001" }.revived)
        shows("Купили после проверки")
        model.selectSalesDynamicsStore("N01")
        assertTrue(data.summary(14, "N01").effects.isEmpty())
        model.closeSalesDynamics()
        await<SessionScreen.NoSales>()
    }
}

/**
 * The page's comparison panel, finance panel (priced from the stores' synced
 * product states), daily chart, and the period and store filters, by taps from the dashboard's card.
 */
class AnalyticsSalesDynamicsFinanceTest : SalesDynamicsFlow() {
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    private fun dynamics() = model.mutableScreen.value as SessionScreen.SalesDynamics

    @Test
    fun financePanelChartAndTheStoreAndPeriodFilters() {
        openDashboard()
        tap("Динамика продаж")
        compose.waitUntil(60_000) { idled { (model.mutableScreen.value as? SessionScreen.SalesDynamics)?.loading == false } }
        val data = checkNotNull(dynamics().data)
        // The comparison panel: the same positions' units before and after.
        val summary = data.summary(7, null)
        shows("ед. после проверки")
        assertEquals(2, compose.onAllNodesWithText(dynamicsQty(summary.after)).fetchSemanticsNodes().size)
        val finance = data.finance(summary)
        assertTrue(finance.retailPositions > 0 && finance.stockPositions > 0)
        shows("Из ${finance.positions} позиций: цена продажи есть у ${finance.retailPositions}")
        shows("≈ ${dynamicsMoney(finance.retailAfter)}")

        tap("Показать график →")
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithContentDescription("График продаж по дням").fetchSemanticsNodes().isNotEmpty() } }

        tap("14 дней")
        compose.waitUntil(10_000) { idled { dynamics().period == 14 } }
        val store = data.checks.first().position.store
        assertTrue(store in data.stores)
        tap("Все")
        shows("Отмена")
        // The sheet's entry: the page itself lists the store's name too (the sheet is drawn last).
        compose.onAllNodesWithText(data.stores.getValue(store)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { dynamics().store == store } }
        shows("Магазины: ${data.stores.getValue(store)}")
    }
}

class AnalyticsSalesDynamicsRulesTest {
    private val days = (0 until 21).map { shiftedCulinaryDay("2026-12-15", -it)!! }
    private val milk = SalesDynamicsPosition("S01", "1001")

    private fun check(day: String) =
        SalesDynamicsCheck(milk, day, "Milk", "Maria", ArchivedReport("r.xlsx", "S01", day, 0, null, null))

    private fun data(sales: Map<String, Double>, vararg checks: SalesDynamicsCheck) =
        SalesDynamicsData(checks.toList(), SalesDynamicsSales(days.last(), days.first(), mapOf(milk to sales)), emptyMap(), days, emptyMap())

    @Test
    fun equalWindowsBeforeAndAfterTheCheckDayWhichIsLeftOut() {
        // Checked on the 10th: five full days after it (11th-15th) against the five before (5th-9th).
        val summary = data(mapOf("2026-12-07" to 4.0, "2026-12-10" to 9.0, "2026-12-11" to 2.0, "2026-12-13" to 1.0), check("2026-12-10"))
            .summary(7, null)
        val effect = summary.effects.single()
        assertEquals(5, effect.days)
        assertEquals(4.0, effect.before, 0.0)
        assertEquals(3.0, effect.after, 0.0)
        assertEquals(1, effect.firstSaleDays)
        assertFalse(effect.revived)
    }

    @Test
    fun aWeekWithoutSalesThenASaleIsRevivedAndTheEarliestCheckCounts() {
        val summary = data(mapOf("2026-12-12" to 1.0), check("2026-12-11"), check("2026-12-10")).summary(7, null)
        assertEquals("2026-12-10", summary.effects.single().check.day)
        assertTrue(summary.effects.single().revived)
        // A check of yesterday has no day after it yet.
        assertEquals(1, data(emptyMap(), check("2026-12-15")).summary(7, null).pending)
        assertTrue(data(emptyMap(), check("2026-12-10")).summary(7, "S02").effects.isEmpty())
    }
}
