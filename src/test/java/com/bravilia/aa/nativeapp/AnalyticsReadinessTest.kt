package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Against the stand-in: Home's analytics line. Once Home has brought the catalog,
 * the stand-in announces an ended analytics import (analytics:ready over the account socket, its
 * standin/analyticsReady route) and Home reads sync/getTableFileDate again; the stand-in serves no
 * table file, so the analytics date is the database's.
 */
class AnalyticsReadinessTest : SignInFlow() {
    /** The stand-in's answer to one of its control routes. */
    private fun standIn(route: String): JSONObject {
        val connection = URL("${BuildConfig.PHP_API_BASE_URL.trim()}/index.php?route=$route").openConnection() as HttpURLConnection
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONObject("data")
    }

    @Test
    fun analyticsReadyRereadsHomesReadiness() {
        val org = (signIn("demo_manager", "demo-pass") as SessionScreen.Home).session.profile.organization
        compose.waitUntil(30_000) {
            idled { (model.mutableScreen.value as SessionScreen.Home).catalogSyncedAt != null && model.mutableAccountSocketStatus.value?.connected == true }
        }
        val reads = standIn("standin/tableFileReads&org=$org").getInt("reads")
        standIn("standin/analyticsReady&org=$org")
        compose.waitUntil(30_000) { idled { standIn("standin/tableFileReads&org=$org").getInt("reads") > reads } }
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Home).salesStatus.fromDatabase } }
        val status = (model.mutableScreen.value as SessionScreen.Home).salesStatus
        assertEquals(NoSalesAnalyticsKind.Current, status.kind)
        compose.waitUntil(30_000) {
            idled { compose.onAllNodesWithText("Аналитика из базы на ${status.date}").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
