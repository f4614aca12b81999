/*
 * Launches MainActivity with an ACTION_SEND intent that carries a PNG file Uri, as another app's
 * share would. The share has to outlive the sign-in screen: after signing in, the activity lands
 * on NoteDraft and shows the new-note title.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * An image shared from another app opens a note draft once the user is signed in.
 */
@RunWith(AndroidJUnit4::class)
class NotesShareTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun sharedImageOpensNoteDraftAfterSignIn() {
        // The test waits for StandIn before the activity starts, since sign-in calls it.
        StandIn.await()
        val context = ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>()
        // The file sits in cacheDir so Uri.fromFile points at something readable.
        val image = File(context.cacheDir, "shelf.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
        // The share intent becomes the activity's launch intent.
        val app = ActivityScenario.launch<MainActivity>(share)
        lateinit var model: SessionViewModel
        app.onActivity { model = it.sessionModel }
        compose.waitUntil(30_000) { idled { model.mutableScreen.value is SessionScreen.SignIn } }
        model.signIn("demo_seller", "demo-pass")
        // After sign-in, the pending share leads to NoteDraft rather than Home.
        compose.waitUntil(30_000) { idled { model.mutableScreen.value is SessionScreen.NoteDraft } }
        var title = ""
        // The title is read through the activity so the check follows the current locale's string.
        app.onActivity { title = it.getString(R.string.note_push_new) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        // There is no use block here, so the scenario is closed explicitly; this runs only if the
        // waits succeed.
        app.close()
    }
}
