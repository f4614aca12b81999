package com.bravilia.aa.nativeapp

import org.junit.Assert.assertTrue
import org.junit.Test

/** Against the stand-in: after sign-in, Home shows the tiles the seller's role allows. */
class HomeTest : SignInFlow() {
    @Test
    fun sellerHomeShowsStoreTilesWithoutAdministration() {
        signIn("demo_seller", "demo-pass") as SessionScreen.Home
        compose.waitUntil(30_000) { idled { shows(R.string.search) } }
        assertTrue(shows(R.string.home_instruction) && shows(R.string.store_tasks) && shows(R.string.culinary))
        assertTrue(!shows(R.string.maintenance_administration) && !shows(R.string.platform_organizations))
    }
}
