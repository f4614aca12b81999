/*
 * Sends a photo and a voice message through ChatPhotos as one account, then loads the photo back
 * as another, each inside a withChat session. media() builds a ChatVoiceFiles, passes it into a
 * new ChatPhotos and returns both. Each file is written where file(session, id) points before a
 * PendingChatText names it by id. The second session runs inside the first, within coroutineScope,
 * so its teardown finishes before the first one's.
 */
package com.bravilia.aa.nativeapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A photo and a voice message go up as multipart, and the other side loads the photo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessengerMediaTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val base = BuildConfig.PHP_API_BASE_URL.trim()

    private fun media() = ChatVoiceFiles(context, base).let { ChatPhotos(context, base, it) to it }

    @Test
    fun photoAndVoiceAreSentAndThePhotoLoads() = runBlocking {
        withTimeout(60_000) {
            withChat("demo_manager", "103", "Maria Manager") { manager, _ ->
                val (photos, voices) = media()
                val session = manager.session
                val photoId = UUID.randomUUID().toString()
                // A 4×4 bitmap compressed to JPEG at quality 90 gives real image bytes to upload
                // and to compare after loading.
                val jpeg = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                // mkdirs creates the session's folder when absent, and the draft below lists the
                // photo only by this id in photoList.
                photos.file(session, photoId)!!.apply { parentFile!!.mkdirs() }.writeBytes(jpeg)
                val photo = PendingChatText("demo", UUID.randomUUID().toString(), "c-direct-102-103", "", null, null, 0, photoList = "[\"$photoId\"]")
                val sent = (photos.send(session, photo) as ChatTextDelivery.Confirmed).message
                assertEquals("image", sent.type)
                val voiceId = UUID.randomUUID().toString()
                // The voice file's content is 64 zero bytes, written where file(session, voiceId)
                // points.
                voices.file(session, voiceId)!!.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64))
                val voice = PendingChatText("demo", UUID.randomUUID().toString(), "c-direct-102-103", "", null, null, 0, voiceId = voiceId, voiceSeconds = 2.5)
                // The voice draft also goes through photos.send, and its 2.5-second duration must
                // come back unchanged.
                val spoken = (photos.send(session, voice) as ChatTextDelivery.Confirmed).message
                assertEquals(2.5, spoken.voiceDuration!!, 0.0)
                assertNotNull(spoken.voicePath)
                // coroutineScope waits for the nested session, teardown included, before the outer
                // one continues.
                coroutineScope {
                    withChat("demo_director", "102", "Dmitry Director") { director, _ ->
                        val loaded = media().first.load(director.session, sent.photos.single(), false)
                        // The bytes loaded as user 102 must match the uploaded JPEG exactly.
                        assertArrayEquals(jpeg, loaded!!.readBytes())
                    }
                }
            }
        }
    }
}
