package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job A1.3 against the stand-in: after sign-in, Home shows the tiles the seller's role allows. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.activity.getString(id)

    private fun shows(id: Int) = compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun sellerHomeShowsStoreTilesWithoutAdministration() {
        compose.waitUntil(10_000) { shows(R.string.sign_in) }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("demo_seller")
        fields[1].performTextInput("demo-pass")
        compose.onNodeWithText(text(R.string.sign_in)).performClick()
        compose.waitUntil(30_000) { shows(R.string.search) }
        assertTrue(shows(R.string.home_instruction) && shows(R.string.store_tasks) && shows(R.string.culinary))
        assertTrue(!shows(R.string.maintenance_administration) && !shows(R.string.platform_organizations))
    }
}
