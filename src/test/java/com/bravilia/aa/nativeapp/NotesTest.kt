package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The notes against the stand-in (started by the build) through the app's AccountNotes: the
 * plain events on the default address (no chat session) and the verified ones on
 * https://platform.example (signed chat session).
 */
class NotesTest {
    /** The default address: no chat session, so the plain events (the same in every build). */
    private val base = "https://api.example"
    private lateinit var signedIn: Session

    /** Signs in on [address] and binds the account socket to the session's notes, as the live link does. */
    private fun <T> notes(address: String, username: String, work: suspend (AccountNotes) -> T): T = runBlocking {
        StandIn.await()
        val session = AuthApi(address, "").login(username, "demo-pass")
        signedIn = session
        val socket: Socket = StorefrontEditLocks(address).newSocket(session.profile)!!
        try {
            val ack = withTimeout(15_000) { authenticateAccountSocket(socket, session.profile, session.chatSession) }
            assertEquals(true, ack?.opt("success"))
            val notes = AccountNotes(session).apply { bind(socket) }
            work(notes)
        } finally {
            socket.off()
            socket.disconnect()
        }
    }

    /** Plain: the list with its filters and unread count; a thread's comments, marked read. */
    @Test
    fun plainListFiltersAndThread() = notes(base, "demo_seller") { notes ->
        val page = notes.page()!!
        val now = Date()
        assertTrue(page.items.map { it.id }.containsAll(listOf("1", "3", "4")))
        assertEquals(listOf("3"), page.items.filter { it.matches("", NotesFilter.Mine, "105", now) }.map { it.id })
        assertTrue(page.items.first { it.id == "1" }.overdue(now))
        assertTrue(page.unread >= 0 && !page.hasMore)
        assertNull(notes.page(2))
        val comments = notes.comments("1")!!
        assertTrue(comments.any { it.text == "Front row done." && it.media.photos.size == 1 })
        assertTrue(notes.markCommentsRead("1", null))
        assertTrue(notes.markRead("1"))
    }

    /** Plain: a recipient takes and completes a task; a decline needs its reason. */
    @Test
    fun plainTaskActions() = notes(base, "demo_warehouse") { notes ->
        assertNull(notes.changeTask("2", NoteTaskAction.Decline, " "))
        assertEquals("in_progress", notes.changeTask("2", NoteTaskAction.Take, null)?.status)
        val done = notes.changeTask("2", NoteTaskAction.Complete, null)!!
        assertEquals("completed", done.executorStatus)
        assertNull(notes.changeTask("2", NoteTaskAction.Approve, null))
    }

    /** Verified: pin, text comment, forward, approve on https://platform.example. */
    @Test
    fun verifiedThreadPinCommentForwardApprove() = notes("https://platform.example", "demo_manager") { notes ->
        val page = notes.page(1)!!
        assertTrue(page.items.any { it.id == "4" && it.task && it.allowsTaskAction("103", NoteTaskAction.Approve) })
        assertEquals(true, notes.togglePin("3", true))
        val comment = notes.createVerifiedTextComment("3", "Checked on the shelf")
        assertNotNull(comment)
        assertTrue(notes.markCommentsRead("3", comment!!.id))
        assertEquals(1, notes.forwardNote("3", setOf("106")))
        val approved = notes.changeTask("4", NoteTaskAction.Approve, null)!!
        assertEquals("approved", approved.status)
        assertFalse(notes.page(1)!!.items.first { it.id == "4" }.allowsTaskAction("103", NoteTaskAction.Approve))
    }

    /** Verified: a comment with a photo goes up over REST and its photo comes back from the media route. */
    @Test
    fun verifiedPhotoCommentAndMedia() = notes("https://platform.example", "demo_manager") {
        val api = AuthApi("https://platform.example", "")
        val photo = File.createTempFile("note", ".jpg").apply { writeBytes(ByteArray(256) { index -> index.toByte() }) }
        val comment = api.createVerifiedAttachmentComment(signedIn, "1", listOf(ArchiveOutput(photo, "image/jpeg")), null, "Shelf photo", null)
        val copy = File.createTempFile("media", ".jpg")
        api.downloadVerifiedNoteMedia(signedIn, "1", comment.id, comment.media.photos.single(), false, copy)
        assertTrue(copy.readBytes().contentEquals(photo.readBytes()))
    }
}
