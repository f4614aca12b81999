package com.bravilia.aa.nativeapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The call controls from the app's start (built for https://platform.example): with the
 * microphone and camera granted and a front and a back camera, the call's mute and camera buttons reach
 * Dmitry Director's side, the flip button switches to the back camera, the screen share (the system's
 * consent answered, the projection service started) reaches his side and stops, the device sheet saves
 * a chosen camera, the invite dialog brings Anna Admin in (she answers from her own account) and the
 * host removes her from the people panel.
 */
class MessengerCallControlsTest : MessengerFlow() {
    @Test
    fun muteCameraDevicesInviteAndKick() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(application.getSystemService(CameraManager::class.java)).addCamera("0", front)
        shadowOf(application.getSystemService(CameraManager::class.java)).addCamera("1", back)
        if (!openDirectChat()) return
        val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val scope = CoroutineScope(thread)
        var director: MessengerCalls? = null
        var admin: MessengerCalls? = null
        fun answering(user: String, id: String, name: String, set: (MessengerCalls) -> Unit) = scope.launch {
            withChat(user, id, name) { chat, socket ->
                val calls = callsOf(scope, chat, socket).also(set)
                while (calls.state.value.incoming == null) delay(50)
                calls.answer()
                awaitCancellation()
            }
        }
        answering("demo_director", "102", "Dmitry Director") { director = it }
        answering("demo_admin", "104", "Anna Admin") { admin = it }
        fun other(of: () -> MessengerCalls?) = runBlocking(thread) { of()?.state?.value?.current }
        fun call() = model.messengerCalls.state.value.current
        fun until(done: () -> Boolean) = compose.waitUntil(30_000) { idled(done) }
        // The stand-in tells an invite only to sockets signed in when the call starts.
        until { director != null && admin != null }
        tapDescribed(model.app.getString(R.string.messenger_call_dial_person, "Dmitry Director"))
        // Joined with the microphone granted, the call turns it on by itself.
        until { call()?.connected == setOf("102") && call()?.microphone == true && other { director }?.remoteMuted?.contains("103") == false }
        compose.onAllNodesWithText("\uF460").onFirst().performClick()
        until { call()?.microphone == false && other { director }?.remoteMuted?.contains("103") == true }
        compose.onAllNodesWithText("\uF4CD").onFirst().performClick()
        until { call()?.camera == true && other { director }?.remoteCamera?.contains("103") == true }
        tapDescribed(text(R.string.messenger_call_switch_camera))
        until { call()?.frontCamera == false && call()?.switchingCamera == false }

        // The screen share asks the system's consent (answered here), then starts the projection service.
        compose.onAllNodesWithText("\uF625").onFirst().performClick()
        until { call()?.screenConsentPending == true }
        app.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        }
        var service: Intent? = null
        until {
            service = generateSequence { shadowOf(application).nextStartedService }.firstOrNull { it.component?.className == CallProjectionService::class.java.name }
            service != null
        }
        Robolectric.buildService(CallProjectionService::class.java, service).create().startCommand(0, 1)
        until { call()?.screenSharing == true && other { director }?.remoteScreen?.contains("103") == true }
        compose.onAllNodesWithText("\uF625").onFirst().performClick()
        until { call()?.screenSharing == false && other { director }?.remoteScreen?.contains("103") == false }

        tapDescribed(text(R.string.messenger_call_devices))
        until { compose.onAllNodesWithText("Camera 0", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Camera 0", substring = true).onFirst().performClick()
        until { MobileSettingsStore(model.app).callDevice(CallDeviceKind.Camera) == "0" }
        tap(text(R.string.messenger_call_devices_done))

        tapDescribed(text(R.string.messenger_call_invite))
        until { call()?.inviteCandidates?.any { it.member.id == "104" && it.supportsCalls } == true }
        tap(call()!!.inviteCandidates!!.single { it.member.id == "104" }.member.name)
        until { call()?.members?.map { it.id }?.toSet() == setOf("102", "104") && other { admin }?.joined == true }
        tapDescribed(text(R.string.messenger_call_people))
        tapDescribed(model.app.getString(R.string.messenger_call_remove_person, call()!!.members.single { it.id == "104" }.name))
        until { call()?.members?.map { it.id } == listOf("102") && other { admin } == null }
        assertEquals(setOf("102"), call()!!.connected)
        tapDescribed(text(R.string.messenger_call_close_people))
        compose.onAllNodesWithText("\uF762").onFirst().performClick()
        until { call() == null }
        scope.cancel()
        thread.close()
    }
}
