/*
 * Opens a store's no-sales report through NoSalesStoreFlow, then drives the ArtLegend overlay
 * through semantics actions only. A long press on the header's trigger turns legend mode on, and
 * clicking a badge shows its hint. The hint's button closes it, then the mode's button leaves
 * legend mode. Each step waits for the UI that the previous step should have produced.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Test

/** From the app's start: the help overlay (ArtLegend) over a store's no-sales report. */
class HomeLegendTest : NoSalesStoreFlow() {
    /**
     * A substring match, so labels inside longer texts also count.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The header's long press (a trigger's accessibility action carries the legend's label). */
    private val trigger = SemanticsMatcher("legend trigger") { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Легенда" }

    @Test
    fun aLongPressOnTheHeaderShowsTheBadgesAndABadgeItsHint() {
        openCentralStore()
        val tip = ArtLegendTip.Showcase
        compose.waitUntil(30_000) { idled { compose.onAllNodes(trigger).fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodes(trigger).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        // The badge is found by a content description built from the Showcase tip's title.
        compose.waitUntil(10_000) { idled { shows("Режим «Легенда»") && compose.onAllNodesWithContentDescription("Подсказка «${tip.title}»").fetchSemanticsNodes().isNotEmpty() } }
        compose.onAllNodesWithContentDescription("Подсказка «${tip.title}»").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { shows(tip.description) } }
        // "Понятно" closes the hint; "Готово" leaves the legend mode and its badges.
        compose.onAllNodesWithText("Понятно").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Waits until the description is gone before pressing "Готово".
        compose.waitUntil(10_000) { idled { !shows(tip.description) } }
        compose.onAllNodesWithText("Готово").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { !shows("Режим «Легенда»") && compose.onAllNodesWithContentDescription("Подсказка «${tip.title}»").fetchSemanticsNodes().isEmpty() } }
    }
}
