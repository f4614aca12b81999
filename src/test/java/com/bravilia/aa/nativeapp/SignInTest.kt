package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf

/**
 * Signing in and restoring against the stand-in server (stubs/server). A
 * signed-in model leaves state behind in the test JVM that a later start in it trips over, so
 * each class holds one sign-in that reaches Home (surefire forks a JVM a class).
 */
@RunWith(AndroidJUnit4::class)
abstract class SignInFlow {
    @get:Rule
    open val compose: androidx.compose.ui.test.junit4.ComposeTestRule = createEmptyComposeRule()
    protected lateinit var app: ActivityScenario<MainActivity>
    protected lateinit var model: SessionViewModel

    /** The user has allowed notifications before the start, so the app asks for no permission at sign-in (its
     *  request would come first among the started activities that tests read); the push test asks. */
    protected var notificationsAllowed = true

    protected fun start() {
        if (notificationsAllowed) shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric sets up its native image decoding on first use, and screens that decode two photos at
        // once on IO threads race in that set-up (the JVM hangs or aborts): one photo is decoded here first.
        val warm = java.io.File.createTempFile("warm", ".png")
        warm.outputStream().use { android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        decodePhotoBitmap(warm).recycle()
        warm.delete()
        app = ActivityScenario.launch(MainActivity::class.java)
        app.onActivity { model = it.sessionModel }
    }

    protected inline fun <reified T : SessionScreen> await(): T {
        compose.waitUntil(30_000) { idled { model.mutableScreen.value.let { it is T && (it !is SessionScreen.SignIn || !it.isBusy) } } }
        return model.mutableScreen.value as T
    }

    protected fun signIn(username: String, password: String): SessionScreen {
        start()
        await<SessionScreen.SignIn>()
        model.signIn(username, password)
        compose.waitUntil(30_000) { idled { model.mutableScreen.value.let { it is SessionScreen.Home || it is SessionScreen.SignIn && !it.isBusy } } }
        return model.mutableScreen.value
    }

    /** Whether the screen shows the string [id]. */
    protected fun shows(id: Int) = compose.onAllNodesWithText(
        ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(id),
    ).fetchSemanticsNodes().isNotEmpty()

    @After
    fun close() = app.close()

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() = StandIn.await()
    }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SignInTest : SignInFlow() {
    @Test
    fun badPasswordShowsTheCodesMessage() {
        val form = signIn("demo_seller", "wrong") as SessionScreen.SignIn
        assertEquals(R.string.invalid_credentials, form.message)
        val text = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().getString(R.string.invalid_credentials)
        compose.waitUntil(10_000) { idled { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun seededUserOpensHome() {
        val home = signIn("demo_seller", "demo-pass") as SessionScreen.Home
        assertEquals("demo", home.session.profile.organization)
        assertFalse(home.offline)
    }
}

class RootSignInTest : SignInFlow() {
    @Test
    fun rootOpensThePlatformRootSession() {
        val home = signIn("root", "root-pass") as SessionScreen.Home
        assertTrue(home.session.profile.isPlatformRoot)
        assertTrue(home.session.platformSession != null)
    }
}

class SessionRestoreTest : SignInFlow() {
    @Test
    fun savedSessionIsRestoredWithAuthMe() {
        val signedIn = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        app.close()
        start()
        val restored = await<SessionScreen.Home>()
        // auth/me answered: a new session object, online, for the same account.
        assertNotSame(signedIn.session, restored.session)
        assertEquals(signedIn.session.profile.id, restored.session.profile.id)
        assertFalse(restored.offline)
    }
}

/** After sign-in the account socket connects and authenticates; the banner's state says so. */
class LiveLinkTest : SignInFlow() {
    @Test
    fun signedInAccountLinkConnects() {
        val home = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        compose.waitUntil(30_000) { idled { model.mutableAccountSocketStatus.value?.let { it.session === home.session && it.connected } == true } }
    }
}
