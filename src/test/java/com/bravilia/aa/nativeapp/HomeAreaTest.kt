/*
 * Runs the whole app through SignInFlow and checks Home-level features end to end: the startup
 * destination, the settings store and its search, the update offer and install hand-off, push
 * tokens, weather, the instruction and update history. Each test signs in through signedIn, then
 * mixes direct model calls with Compose node actions. It waits through await so the model's
 * asynchronous work settles before each assertion. Settings values survive app.close() and
 * start(), which is why the settings tests set changed values back before they end.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From the app's start against the stand-in: Home, Settings, startup screen, update, push, weather, update history. */
class HomeAreaTest : SignInFlow() {
    /**
     * Each poll of the condition runs through idled; if the condition is still false after millis,
     * waitUntil fails the test.
     */
    private fun await(millis: Long, condition: () -> Boolean) = compose.waitUntil(millis) { idled(condition) }

    /**
     * An exact-text match that is true when any node shows the text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Resolves a string resource, so the assertions use the app's own strings instead of literals.
     */
    private fun text(id: Int) = model.app.getString(id)

    /** A control under the floating quick search panel is clicked by its semantics action. */
    private fun tap(label: String) = compose.onAllNodesWithText(label).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The push tokens the stand-in holds for [user] (its standin/pushTokens route). */
    private fun pushTokens(user: String): JSONObject {
        // Queries the route directly over HttpURLConnection, outside the app's API client, after
        // trimming the configured base URL. The data.tokens object is looked up by token with
        // has(token) further down.
        val connection = URL("${BuildConfig.PHP_API_BASE_URL.trim()}/index.php?route=standin/pushTokens&user=$user").openConnection() as HttpURLConnection
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONObject("data").getJSONObject("tokens")
    }

    /**
     * Starts the app. A restored session lands on Home directly; otherwise it signs in with the
     * fixed password "demo-pass". On the restored path the username is not used.
     */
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
        // Closing and restarting the activity shows that the choice was persisted and not only
        // held in memory.
        app.close()
        start()
        await(30_000) { model.mutableScreen.value is SessionScreen.Instruction }
        // Sets the default back so that later starts open on Home again.
        model.settings.selectStartupDestination(MobileStartupDestination.Home)
    }

    @Test
    fun settingsShowTheSchemaAndSignOut() {
        signedIn("demo_seller")
        model.openSettings()
        // These category titles appear only once the settings schema has been drawn.
        await(10_000) { shows("Оформление") && shows("Сканер") }
        model.settings.update("appearance_accent", "green")
        assertEquals("green", model.settings.values.value["appearance_accent"])
        // Resetting the "layout" group brings the accent back to "blue", so the accent key belongs
        // to that group and "blue" is its default.
        model.settings.reset("layout")
        assertEquals("blue", model.settings.values.value["appearance_accent"])
        model.signOutFromSettings()
        await(10_000) { model.mutableScreen.value is SessionScreen.SignIn }
    }

    @Test
    fun settingsSearchCategoriesControlsInfoAndCacheClearing() {
        val home = signedIn("demo_seller")
        model.openSettings()
        await(10_000) { shows("Хранилище") }
        // The search finds settings across the categories by title.
        tap(text(R.string.mobile_settings_search))
        await(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The first text field is the search box. The fragment matches "Затемнение", and the
        // unmatched "Хранилище" category disappears.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("затемн")
        await(10_000) { shows("Затемнение") && !shows("Хранилище") }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("нет такого")
        await(10_000) { shows(text(R.string.mobile_settings_no_results)) }
        // Clears the query before Back, so the categories below are tapped in the unfiltered list.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("")
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A category's segments and toggle write the store; a slider's value is held to its range.
        tap("Оформление")
        await(10_000) { shows("Тёмная") }
        compose.onNodeWithText("Тёмная").performClick()
        await(10_000) { model.settings.values.value["appearance_theme"] == "dark" }
        compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        await(10_000) { model.settings.values.value["motion_reduce"] == true }
        // 3.0 lies above the slider's range, so the stored value is held at 1.4.
        model.settings.update("text_scale", 3.0)
        assertEquals(1.4, model.settings.values.value["text_scale"])
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The scanner's mode is one of its options; the search screen reads it.
        tap("Сканер")
        await(10_000) { shows("По одному") }
        tap("По одному")
        await(10_000) { shows("Непрерывно") }
        tap("Непрерывно")
        // Tapping the current mode shows the options; choosing "Непрерывно" stores the value
        // "frame".
        await(10_000) { model.settings.values.value["scanner_mode"] == "frame" }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Clearing the media caches empties the cached avatars, archive photos and staged shares.
        val cached = listOf("chat-profiles/a/x.photo", "archive-photo/y.jpg", "archive-share/z/z.jpg").map { path ->
            File(model.app.cacheDir, path).apply { parentFile!!.mkdirs(); writeText("x") }
        }
        // The files are written before the storage page is opened, so the clear has something to
        // remove. The wait covers both the screen's clearingCache flag and the files.
        tap("Хранилище")
        await(10_000) { shows("Очистить кэш фото") }
        compose.onAllNodesWithContentDescription("Очистить кэш фото").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        await(10_000) { (model.mutableScreen.value as SessionScreen.Settings).let { !it.clearingCache } && cached.none(File::exists) }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The account's info: the user and the app's version.
        tap("Аккаунт")
        // The name comes from the Home screen captured at sign-in. Both it and the version must be
        // shown.
        await(10_000) { shows(home.session.profile.fullName) && shows(reportedAppVersion) }
        // Called with null instead of a group name, to undo the theme, motion, text scale and
        // scanner changes made above.
        model.settings.reset(null)
    }

    @Test
    fun betaUpdateIsOfferedAndTheInstallerRefusesAForeignApk() {
        val home = signedIn("demo_seller")
        // The update check runs by itself after sign-in; target stays null until its answer
        // arrives.
        await(20_000) { model.appUpdate.value.target != null }
        val offer = model.appUpdate.value
        assertEquals(AppUpdateChannel.Beta, offer.target?.channel)
        assertEquals("5.11.0-beta.1", offer.target?.version)
        model.downloadAppUpdate(home.session)
        // The download reports its progress while the model's main thread has not taken it up yet.
        repeat(400) { if (model.appUpdate.value.progress != 1f) Thread.sleep(50) }
        assertEquals(1f, model.appUpdate.value.progress)
        await(20_000) { model.appUpdate.value.let { !it.downloading && (it.error != null || it.file != null) } }
        // The download ends with the failure string and no file, because the installer refuses the
        // downloaded APK.
        assertEquals(R.string.app_update_failed, model.appUpdate.value.error)
        assertNull(model.appUpdate.value.file)
        // The refused APK is not left in the cache.
        assertTrue(File(model.app.cacheDir, "app-updates").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun aRequiredUpdateHidesTheTilesAndACachedApkGoesToTheInstaller() {
        val home = signedIn("demo_seller")
        await(20_000) { shows(text(R.string.home_instruction)) }
        // A required beta target is put straight into the state with no server answer; once it is
        // set, Home hides the instruction tile.
        model.mutableAppUpdate.value = AppUpdateState(home.session, AppUpdateTarget("5.12.0", "/app/releases/art-analytics.apk", true, null, AppUpdateChannel.Beta))
        await(10_000) { !shows(text(R.string.home_instruction)) }
        // The install hand-off: the cached APK through the app's FileProvider; an empty file is refused.
        val apk = File(model.app.cacheDir, "app-updates/download-test.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        val install = model.app.appUpdateInstallIntent(apk)
        assertEquals(android.content.Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The URI is the FileProvider authority (the package name followed by ".appupdate"), then
        // the "cache" root, then the path under cacheDir.
        assertEquals("content://${model.app.packageName}.appupdate/cache/app-updates/download-test.apk", install.data.toString())
        apk.writeBytes(ByteArray(0))
        // With the file truncated to 0 bytes, appUpdateInstallIntent throws
        // IllegalArgumentException instead of returning an intent.
        assertTrue(runCatching { model.app.appUpdateInstallIntent(apk) }.exceptionOrNull() is IllegalArgumentException)
        apk.delete()
    }

    @Test
    fun pushTokenIsRegisteredOnceNotificationsAreAllowedAndSignOutUnregistersIt() {
        // Starts with notifications not allowed, so the app has to ask for the permission.
        notificationsAllowed = false
        val home = signedIn("demo_seller")
        // The app asks for the notification permission; granted, the token goes to the stand-in over the socket.
        lateinit var activity: MainActivity
        app.onActivity { activity = it }
        await(30_000) { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(android.Manifest.permission.POST_NOTIFICATIONS) == true }
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(model.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Grants the permission in the shadow first, then hands the result to the activity as the
        // system dialog would. That result is what leads to the token being registered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        // The same token the app registers is read here, so it can be looked up in the server's
        // list.
        val token = com.google.firebase.messaging.FirebaseMessaging.getInstance().token.result
        await(30_000) { pushTokens(home.session.profile.id).has(token) }
        model.openSettings()
        model.signOutFromSettings()
        // Sign-out must both return to SignIn and remove this token from the user's list.
        await(30_000) { model.mutableScreen.value is SessionScreen.SignIn && !pushTokens(home.session.profile.id).has(token) }
    }

    @Test
    fun updateHistoryShowsTheGuideFromItsAssets() {
        signedIn("demo_seller")
        // The expected guide is loaded from the same assets, so its texts drive the assertions.
        val guide = loadUpdateGuideResult(model.app.assets).getOrThrow()
        model.openUpdateHistory()
        await(10_000) { shows(guide.update) }
        compose.onNodeWithText(guide.update).performSemanticsAction(SemanticsActions.OnClick)
        // The first step's title is drawn after its 1-based number and a dot.
        await(10_000) { shows(guide.title) && shows("1. ${guide.steps[0].title}") }
        val figure = guide.steps.flatMap { it.figures }.first()
        // Scrolls the first scrollable container until the node with the figure's caption is
        // composed; lazy content is not in the tree before that.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription(figure.caption))
        compose.onAllNodes(hasContentDescription(figure.caption)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        await(10_000) { shows(text(R.string.update_history_screenshot)) }
        model.closeUpdateHistory()
        assertTrue(model.mutableScreen.value is SessionScreen.Home)
    }

    @Test
    fun weatherComesFromTheForecastAndSunRoutes() {
        signedIn("demo_seller")
        // force = true asks for a fresh refresh, and runBlocking waits for the suspend call to
        // finish.
        runBlocking { model.refreshWeather(force = true) }
        val forecast = model.weather.value.forecast
        assertNotNull(forecast)
        // At least 24 hourly entries and a sunrise on the first day show that both the forecast
        // and the sun data arrived.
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
        // Going back from step 1 sets step to 0, as the next line checks.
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
        // A random room id makes the tap's extra traceable to this one message.
        val message = com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply {
            putString("type", "conference_invite")
            putString("roomId", room)
            putString("org_code", home.session.profile.organization)
            putString("google.message_id", "m1")
        })
        // Builds and creates the real service under Robolectric and calls onMessageReceived on it
        // directly.
        org.robolectric.Robolectric.buildService(ArtAnalyticsMessagingService::class.java).create().get().onMessageReceived(message)
        val manager = model.app.getSystemService(android.app.NotificationManager::class.java)
        // single() also checks that exactly one notification was posted.
        val notice = shadowOf(manager).allNotifications.single()
        // savedIntent is the intent held by the notice's PendingIntent, which is what a tap would
        // deliver.
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(room, tap.getStringExtra("roomId"))
        model.openPushTarget(tap)
        // A call is joined through the chat session, which the default address doesn't give: the tap
        // leaves Home as it is (MessengerCallStartTest opens a tapped call notice on platform.example).
        await(10_000) { model.mutableScreen.value is SessionScreen.Home }
    }

}
