package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Issue 8, job 8 against the stand-in: Home's analytics line. Once Home has brought the catalog,
 * an analytics notice (what the account link does on analytics:ready) reads sync/getTableFileDate
 * again; the stand-in serves no table file, so the analytics date is the database's.
 */
class AnalyticsReadinessTest : SignInFlow() {
    @Test
    fun analyticsNoticeRereadsHomesReadiness() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Home).catalogSyncedAt != null } }
        model.receiveAnalyticsNotice()
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Home).salesStatus.fromDatabase } }
        val status = (model.mutableScreen.value as SessionScreen.Home).salesStatus
        assertEquals(NoSalesAnalyticsKind.Current, status.kind)
        compose.waitUntil(30_000) {
            idled { compose.onAllNodesWithText("Аналитика из базы на ${status.date}").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
