package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The live link's banner: while the stand-in is stopped (its standin/outage route) the
 * account socket drops and the banner says the connection is lost; when it is back, restored.
 * Each banner's card keeps its own size at the top, leaving the screen under it in view.
 */
class ConnectionBannerTest : SignInFlow() {
    @Test
    fun lossAndRecoveryShowOverHome() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        compose.waitUntil(30_000) { idled { model.mutableAccountSocketStatus.value?.connected == true } }
        val outage = URL("${BuildConfig.PHP_API_BASE_URL.trim()}/index.php?route=standin/outage&seconds=8").openConnection() as HttpURLConnection
        assertEquals(200, outage.responseCode)
        outage.disconnect()
        compose.waitUntil(20_000) { idled { shows(R.string.connection_lost_title) } }
        assertTrue(cardHeight("Соединение потеряно") < compose.onRoot().fetchSemanticsNode().boundsInRoot.height / 4)
        compose.waitUntil(40_000) { idled { shows(R.string.connection_restored_title) } }
    }

    private fun cardHeight(title: String) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion) and hasAnyDescendant(hasText(title)))
        .fetchSemanticsNode().boundsInRoot.height
}
