package com.bravilia.aa.nativeapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The area's screens as the root composable shows them, opened by the organization root and the platform root. */
@RunWith(AndroidJUnit4::class)
class AdministrationScreensTest {
    /**
     * The rule launches MainActivity, and the test reads the model from its sessionModel.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Network answers reach the model through the main looper, which the waits run.
    private fun settle(millis: Long, done: () -> Boolean) = compose.waitUntil(millis) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /**
     * Matches any node whose text contains the given text, and returns a Boolean rather than
     * asserting.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * If the text does not appear within 30 s, waitUntil throws and the test fails.
     */
    private fun await(text: String) = settle(30_000L) { shows(text) }

    @Test
    fun rootOpensUsersAdministrationPermissionsAndBroadcasts() {
        StandIn.await()
        val model = compose.activity.sessionModel
        settle(30_000L) { model.mutableScreen.value is SessionScreen.SignIn || model.mutableScreen.value is SessionScreen.Home }
        compose.runOnUiThread { model.signOutFromSettings() }
        settle(30_000L) { model.mutableScreen.value is SessionScreen.SignIn }
        compose.runOnUiThread { model.signIn("demo_root", "demo-pass") }
        settle(30_000L) { model.mutableScreen.value is SessionScreen.Home }

        compose.runOnUiThread { model.openManagedUsers() }
        await("Dmitry Director")
        compose.runOnUiThread { model.closeManagedUsers() }
        compose.runOnUiThread { model.openMaintenanceAdministration() }
        await("Смена роли")
        await("Режим техработ")
        compose.runOnUiThread { model.openRolePermissions() }
        await("Права роли Root защищены")
        compose.runOnUiThread { model.closeRolePermissions(true) }
        compose.runOnUiThread { model.openEmergencyAdministration() }
        await("Экстренные рассылки")
        // The "Fire drill" broadcast is expected only when the API reports support for signed chat
        // sessions.
        if (model.api.supportsSignedChatSession) await("Fire drill")

        compose.runOnUiThread { model.closeEmergencyAdministration(); model.signOutFromSettings() }
        settle(30_000L) { model.mutableScreen.value is SessionScreen.SignIn }
        compose.runOnUiThread { model.signIn("root", "root-pass") }
        settle(30_000L) { model.mutableScreen.value is SessionScreen.Home }
        compose.runOnUiThread { model.openPlatformOrganizations() }
        await("Demo Market")
        compose.runOnUiThread { model.startPlatformOrganizationCreation() }
        await("БД (пусто = org_код)")
        compose.runOnUiThread { model.closePlatformOrganizationCreation() }
        // The cast assumes that closing the creation form leaves the organizations list on screen,
        // and the test opens the first entry's editor.
        compose.runOnUiThread { model.editPlatformOrganization((model.mutableScreen.value as SessionScreen.PlatformOrganizations).entries.first()) }
        await("Брендинг")
    }
}
