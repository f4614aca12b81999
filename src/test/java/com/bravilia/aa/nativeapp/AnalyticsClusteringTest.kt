package com.bravilia.aa.nativeapp

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The dashboard's clustering card opened on store S01 by demo_manager, once Home has brought the catalog. */
abstract class ClusteringFlow : SignInFlow() {
    protected fun clustering() = model.mutableScreen.value as? SessionScreen.Clustering

    protected fun until(done: (SessionScreen.Clustering) -> Boolean) =
        compose.waitUntil(30_000) { idled { clustering()?.let(done) == true } }

    protected fun openClusteringStore() {
        signIn("demo_manager", "demo-pass") as SessionScreen.Home
        // Home, while shown, brings the catalog the products are chosen from.
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as SessionScreen.Home).catalogSyncedAt != null } }
        model.openAnalytics()
        await<SessionScreen.NoSales>()
        model.openClustering()
        until { !it.storesLoading && it.directory?.isNotEmpty() == true }
        model.selectClusteringStore("S01")
    }
}

/**
 * Against the stand-in: the dashboard's clustering card, a store, a product of the
 * catalog; a cluster value is assigned, and an address of its cluster is added, given faces and
 * deleted (cluster:* socket events).
 */
class AnalyticsClusteringTest : ClusteringFlow() {
    @Test
    fun assignsAClusterAndManagesItsAddresses() {
        openClusteringStore()
        val milk = runBlocking { model.clusteringProducts("Milk 3.2") }.first { it.id == "1001" }
        model.openClusteringProduct(milk)
        until { !it.loading && it.detail != null }
        assertEquals(null, clustering()!!.errorResource)

        model.pickCluster(true)
        model.assignClusterValue("2с")
        until { !it.submitting && !it.loading && it.detail?.product?.cluster == "2с" }
        compose.waitUntil(30_000) { idled { compose.onAllNodesWithText("Кластер: 2с").fetchSemanticsNodes().isNotEmpty() } }

        model.editClusterLocation(null)
        model.saveClusterLocation("Aisle 3, shelf 2")
        until { it.locationEditor == null && it.detail?.addresses?.singleOrNull()?.address == "Aisle 3, shelf 2" }
        val address = clustering()!!.detail!!.addresses.single()
        model.editClusterAddressMetric(address, ClusterAddressMetric.Faces)
        model.saveClusterAddressMetric(4)
        until { it.addressEditor == null && it.detail?.addresses?.single()?.faces == 4 }

        model.editClusterLocation(clustering()!!.detail!!.addresses.single())
        model.saveClusterLocation(null)
        until { it.detail?.addresses?.isEmpty() == true && it.editor == null }
        model.closeClustering()
        assertTrue(clustering()!!.product == null)
    }
}

/**
 * A cluster assigned while the stand-in is away stays queued on the screen; once it
 * is back a replay wakeup sends it, the reloaded product shows the stand-in's value and nothing is pending.
 */
class AnalyticsClusterQueueTest : ClusteringFlow() {
    @Test
    fun queuedAssignmentIsSentWhenTheServerIsBack() {
        openClusteringStore()
        val session = clustering()!!.analytics.home.session
        model.openClusteringProduct(runBlocking { model.clusteringProducts("Kefir") }.first { it.id == "1005" })
        until { !it.loading && it.detail != null }
        URL("${BuildConfig.PHP_API_BASE_URL.trimEnd('/')}/index.php?route=standin/outage&seconds=15").openStream().close()
        val back = System.currentTimeMillis() + 15_000
        Thread.sleep(600)
        model.pickCluster(true)
        model.assignClusterValue("3м")
        until { !it.submitting && it.saving == "3м" }
        compose.waitUntil(10_000) { idled { shows(R.string.clustering_queued) } }
        assertEquals(setOf("1005"), runBlocking { model.clusterAssignments.pendingProducts(session) })
        Thread.sleep((back - System.currentTimeMillis() + 500).coerceAtLeast(0))
        // Replay wakes on a new network (or every 20 s): one appears.
        val network = ShadowNetwork.newInstance(7)
        shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(network) }
        until { !it.loading && it.detail?.product?.cluster == "3м" }
        compose.waitUntil(10_000) { idled { !shows(R.string.clustering_queued) } }
        assertEquals(emptySet<String>(), runBlocking { model.clusterAssignments.pendingProducts(session) })
    }
}

/** A cluster address's photos (the stand-in's seeded address of product 1007 at S01) are listed and download; one opened goes to the share sheet. */
class AnalyticsClusterPhotoTest : ClusteringFlow() {
    @Test
    fun showsTheClusterAddressesPhotos() {
        openClusteringStore()
        model.openClusteringProduct(runBlocking { model.clusteringProducts("Wheat bread") }.first { it.id == "1007" })
        until { !it.loading && it.detail?.addresses?.any { address -> address.photo2 != null } == true }
        // The seeded address has the portal's absolute address and a relative one: each is listed and downloads as a photo.
        compose.waitUntil(10_000) { idled { listOf("Фото 1", "Фото 2").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } } }
        val address = clustering()!!.detail!!.addresses.first { it.photo2 != null }
        for (url in listOf(address.photo1!!, address.photo2!!)) {
            assertEquals(480, BitmapFactory.decodeFile(runBlocking { model.clusterPhoto(url) }!!.path).width)
        }
        compose.onNodeWithText("Фото 1").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithContentDescription("Поделиться").fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithContentDescription("Поделиться").performSemanticsAction(SemanticsActions.OnClick)
        var started: Intent? = null
        compose.waitUntil(10_000) { idled { app.onActivity { started = shadowOf(it).nextStartedActivity }; started != null } }
        assertEquals(Intent.ACTION_SEND, started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        model.closeClustering()
    }
}

class AnalyticsClusterRulesTest {
    @Test
    fun clusterValueIsADigitOneToThreeAndALetter() {
        assertTrue(isClusterValue("2с"))
        assertFalse(isClusterValue("4с"))
        assertFalse(isClusterValue("2x"))
        assertFalse(isClusterValue("2сс"))
    }
}
