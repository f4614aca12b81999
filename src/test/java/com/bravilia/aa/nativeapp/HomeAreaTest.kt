package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 5 (area A1), from the app's start against the stand-in: Home, Settings, startup screen, update, weather. */
class HomeAreaTest : SignInFlow() {
    private fun await(millis: Long, condition: () -> Boolean) = compose.waitUntil(millis) { idled(condition) }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun text(id: Int) = model.app.getString(id)

    private fun signedIn(username: String): SessionScreen.Home {
        start()
        await(30_000) { model.mutableScreen.value.let { it is SessionScreen.SignIn || it is SessionScreen.Home } }
        if (model.mutableScreen.value is SessionScreen.SignIn) model.signIn(username, "demo-pass")
        await(30_000) { model.mutableScreen.value is SessionScreen.Home }
        return model.mutableScreen.value as SessionScreen.Home
    }

    @Test
    fun startupScreenChosenInSettingsOpensOnTheNextStart() {
        signedIn("demo_seller")
        model.openSettings()
        model.settings.selectStartupDestination(MobileStartupDestination.Instruction)
        app.close()
        start()
        await(30_000) { model.mutableScreen.value is SessionScreen.Instruction }
        model.settings.selectStartupDestination(MobileStartupDestination.Home)
    }

    @Test
    fun settingsShowTheSchemaAndSignOut() {
        signedIn("demo_seller")
        model.openSettings()
        await(10_000) { shows("Оформление") && shows("Сканер") }
        model.settings.update("appearance_accent", "green")
        assertEquals("green", model.settings.values.value["appearance_accent"])
        model.settings.reset("layout")
        assertEquals("blue", model.settings.values.value["appearance_accent"])
        model.signOutFromSettings()
        await(10_000) { model.mutableScreen.value is SessionScreen.SignIn }
    }

    @Test
    fun betaUpdateIsOfferedAndTheInstallerRefusesAForeignApk() {
        val home = signedIn("demo_seller")
        await(20_000) { model.appUpdate.value.target != null }
        val offer = model.appUpdate.value
        assertEquals(AppUpdateChannel.Beta, offer.target?.channel)
        assertEquals("5.11.0-beta.1", offer.target?.version)
        model.downloadAppUpdate(home.session)
        await(20_000) { model.appUpdate.value.let { !it.downloading && (it.error != null || it.file != null) } }
        assertEquals(R.string.app_update_failed, model.appUpdate.value.error)
        assertNull(model.appUpdate.value.file)
    }

    @Test
    fun weatherComesFromTheForecastAndSunRoutes() {
        signedIn("demo_seller")
        runBlocking { model.refreshWeather(force = true) }
        val forecast = model.weather.value.forecast
        assertNotNull(forecast)
        assertTrue(forecast!!.hours.size >= 24)
        assertNotNull(forecast.days.first().sunrise)
    }

    @Test
    fun instructionStepsThroughItsLessons() {
        signedIn("demo_seller")
        model.openInstruction()
        await(10_000) { shows(instructionLessons[0].title) }
        model.nextInstructionStep()
        await(10_000) { shows(instructionLessons[1].title) }
        model.previousInstructionStep()
        assertEquals(0, (model.mutableScreen.value as SessionScreen.Instruction).step)
        model.closeInstruction()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }

    @Test
    fun pushDeliveredToTheServiceShowsItsNoticeAndItsTapOpensTheTarget() {
        val home = signedIn("demo_seller")
        shadowOf(model.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Firebase's part: the message as its service hands it on.
        val room = "conf_" + java.util.UUID.randomUUID()
        val message = com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply {
            putString("type", "conference_invite")
            putString("roomId", room)
            putString("org_code", home.session.profile.organization)
            putString("google.message_id", "m1")
        })
        org.robolectric.Robolectric.buildService(ArtAnalyticsMessagingService::class.java).create().get().onMessageReceived(message)
        val manager = model.app.getSystemService(android.app.NotificationManager::class.java)
        val notice = shadowOf(manager).allNotifications.single()
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(room, tap.getStringExtra("roomId"))
        model.openPushTarget(tap)
        // A call is joined through the chat session, which the default address doesn't give: the tap
        // leaves Home as it is (MessengerCallStartTest opens a tapped call notice on platform.example).
        await(10_000) { model.mutableScreen.value is SessionScreen.Home }
    }

}
