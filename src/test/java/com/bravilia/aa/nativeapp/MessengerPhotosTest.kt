package com.bravilia.aa.nativeapp

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * From the app's start (built for https://platform.example, see MessengerStartTest):
 * a picked photo becomes the composer's draft, goes up with the text through the outbox
 * (`/api/chat/verified/photos`), and the message's photo loads back. A voice recording starts and
 * stops; under Robolectric it captures nothing.
 */
class MessengerPhotosTest : MessengerFlow() {
    @Test
    fun pickedPhotoIsSentAndLoads() {
        if (!openDirectChat()) return

        val picked = File(ApplicationProvider.getApplicationContext<ArtAnalyticsApplication>().cacheDir, "picked.jpg")
        picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        model.attachChatPhotos(listOf(Uri.fromFile(picked)), null)
        messenger { it.photoDrafts.size == 1 && !it.preparingPhotos }
        model.setChatComposer(androidx.compose.ui.text.input.TextFieldValue("Фото витрины"))
        model.sendChatMessage()
        val sent = messenger { s -> s.pending.isEmpty() && s.messages.any { it.photos.isNotEmpty() } }
            .messages.last { it.photos.isNotEmpty() }
        assertTrue(messenger { true }.photoDrafts.isEmpty())

        // The message's photo loads as the screen's tile loads it (a JPEG).
        val loaded = runBlocking { model.loadChatPhoto(messenger { true }.home.session, sent.photos.single(), false) }.readBytes()
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), loaded.copyOf(2))

        // A voice message starts recording; Robolectric's recorder writes no audio, so keeping it
        // ends in the code's own voice error and no draft.
        model.startChatVoice()
        messenger { it.voiceRecordingSince != null }
        model.stopChatVoice(true)
        val stopped = messenger { !it.voiceBusy && it.voiceRecordingSince == null && it.sendError != null }
        assertEquals(R.string.messenger_voice_error, stopped.sendError)
        assertNull(stopped.voiceDraft)
    }
}
