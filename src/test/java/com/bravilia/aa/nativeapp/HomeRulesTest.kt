/*
 * Unit-checks two pure rules with no app running. homeRole maps a role string to a badge resource
 * or null. appUpdateTarget turns an update-check JSON answer into an offer or null. The answer
 * helper builds a successful answer with a latest version and any extra fields, so each case
 * changes one field.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home's rules: the role badge, and which update answer is offered (and when it is required). */
class HomeRulesTest {
    /**
     * Extras are put after success and latestVersion, so an extra with the same key overrides
     * them.
     */
    private fun answer(version: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("success", true).put("latestVersion", version).apply { extra.forEach { (k, v) -> put(k, v) } }

    @Test
    fun roleBadgeNamesListedRolesAndPromotersOnly() {
        assertEquals(R.string.home_sous_chef, homeRole("sous_chef"))
        assertEquals(R.string.home_role_promoter, homeRole("Промоутер ТЦ"))
        assertNull(homeRole("courier"))
        assertNull(homeRole(""))
    }

    @Test
    fun onlyANewerReleaseUnderTheReleasesFolderIsOffered() {
        assertNull(answer("5.10.36").appUpdateTarget(AppUpdateChannel.Stable, "5.10.36"))
        // An apkUrl that climbs out with ".." gives no offer, even for a newer version.
        assertNull(answer("5.11.0", "apkUrl" to "/app/releases/../x.apk").appUpdateTarget(AppUpdateChannel.Stable, "5.10.36"))
        // Replacing success with the string "true" instead of a boolean gives no offer.
        assertNull(answer("5.11.0").put("success", "true").appUpdateTarget(AppUpdateChannel.Stable, "5.10.36"))
        val offer = answer("5.11.0").appUpdateTarget(AppUpdateChannel.Stable, "5.10.36")!!
        // With no apkUrl in the answer, the path falls back to the channel's default APK.
        assertEquals(AppUpdateChannel.Stable.defaultApk, offer.path)
        assertFalse(offer.required)
    }

    @Test
    fun anInstalledVersionBelowTheMinimumMakesTheUpdateRequired() {
        assertTrue(answer("5.11.0", "minAppVersion" to "5.11.0").appUpdateTarget(AppUpdateChannel.Stable, "5.10.36")!!.required)
        assertTrue(answer("5.11.0", "forceUpdate" to true).appUpdateTarget(AppUpdateChannel.Stable, "5.10.36")!!.required)
        // An offer below the server's own minimum is no offer at all.
        assertNull(answer("5.11.0", "minAppVersion" to "5.12.0").appUpdateTarget(AppUpdateChannel.Stable, "5.10.36"))
    }
}
