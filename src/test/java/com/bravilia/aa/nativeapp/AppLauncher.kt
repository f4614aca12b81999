package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import android.os.Looper

/**
 * The host's part of starting the app (README's start command): launches MainActivity under
 * Robolectric, lets it settle, prints the texts on the screen and writes a screenshot PNG.
 * Not a test: surefire runs only *Test classes. Settle time: -Dlauncher.seconds (default 8),
 * PNG path: -Dlauncher.png (default target/app-screen.png). With -Dlauncher.user and
 * -Dlauncher.password it signs in through the form's action; -Dlauncher.open names a model action
 * without arguments (openNotes, openSettings, …) taken from Home. Frames wait for the settle's clock
 * (a running Choreographer moves the clock a frame each time Compose asks for one), and as Robolectric
 * draws nothing, each step of the settle lays Compose out as a drawn frame would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @Test
    fun launch() {
        StandIn.await()
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val seconds = System.getProperty("launcher.seconds", "8").toLong()
        val settle = { until: () -> Boolean ->
            for (tick in 0 until seconds * 10) {
                if (until()) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                composeRoots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
                Thread.sleep(100)
            }
        }
        val model = activity.sessionModel
        System.getProperty("launcher.user")?.takeIf { it.isNotBlank() }?.let { user ->
            settle { model.mutableScreen.value is SessionScreen.SignIn }
            model.signIn(user, System.getProperty("launcher.password", ""))
            settle { model.mutableScreen.value is SessionScreen.Home }
        }
        System.getProperty("launcher.open")?.takeIf { it.isNotBlank() }?.let { action ->
            SessionViewModel::class.java.getMethod(action).invoke(model)
        }
        settle { false }
        println("=== Screen: ${model.mutableScreen.value::class.simpleName} ===")
        val root = activity.window.decorView
        println("=== Screen texts ===")
        composeRoots(root).forEach { compose ->
            compose.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            }
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("launcher.png", "target/app-screen.png"))
        png.absoluteFile.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${png.absolutePath} ===")
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
