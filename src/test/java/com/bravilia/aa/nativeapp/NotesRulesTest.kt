/*
 * Unit tests for AccountNote.read, its matches and overdue, and NotesPage.append, with no app or
 * server. Every row comes from row(), which makes a note in org "demo" by author 103 addressed to
 * recipient 105, the seller profile's id. A test then changes one field to see how a rule reacts.
 */
package com.bravilia.aa.nativeapp

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the notes list rests on: which rows are read, the filters, paging's merge and order. */
class NotesRulesTest {
    /**
     * Id 105 is the recipient row() writes, and org "demo" is the one it uses.
     */
    private val seller = Profile("105", "demo_seller", "Sergey Seller", "demo", "S01", "seller")

    /**
     * The id is spliced into created_at, so it must be a single digit for the timestamp to stay
     * valid.
     */
    private fun row(id: String, author: String = "103", org: String = "demo") = JSONObject()
        .put("id", id).put("author_id", author).put("org_code", org).put("created_at", "2026-12-1${id}T09:00:00Z")
        .put("recipients", JSONArray().put(JSONObject().put("recipient_id", "105")))

    @Test
    fun rowsOutsideTheOrganizationOrTheUsersScopeAreDropped() {
        // A foreign org, an empty recipient list or a missing org code each make read return null.
        assertNull(AccountNote.read(row("1", org = "nash"), seller))
        assertNull(AccountNote.read(row("1").put("recipients", JSONArray()), seller))
        assertNull(AccountNote.read(row("1").apply { remove("org_code") }, seller))
        // With verifiedTenant the missing org code is accepted, the recipient status defaults to
        // "pending", and a comment count of -3 is read as 0.
        val verified = AccountNote.read(row("1").apply { remove("org_code") }.put("comment_count", -3), seller, verifiedTenant = true)!!
        assertEquals("pending", verified.recipients.single().status)
        assertEquals(0, verified.comments)
    }

    @Test
    fun filtersAndSearch() {
        // A fixed instant keeps the overdue checks the same on every run.
        val now = Date(1_800_000_000_000)
        val note = AccountNote.read(
            row("2").put("text", "Milk shelf").put("is_pinned", 1).put("deadline", "2020-01-01").put("is_read", false),
            seller,
        )!!
        assertTrue(note.matches("milk", NotesFilter.Pinned, "105", now))
        assertTrue(note.matches("", NotesFilter.Unread, "105", now) && note.matches("", NotesFilter.Overdue, "105", now))
        // Mine fails because the author is 103, not 105.
        assertFalse(note.matches("", NotesFilter.Mine, "105", now))
        assertFalse(note.matches("bread", NotesFilter.All, "105", now))
        assertFalse(note.copy(completed = true).overdue(now))
    }

    @Test
    fun nextPageWinsOnRepeatsAndPinnedNotesLead() {
        val first = NotesPage(listOf(AccountNote.read(row("1"), seller)!!, AccountNote.read(row("2"), seller)!!), 2, 1, true)
        val pinned = AccountNote.read(row("1").put("is_pinned", true), seller)!!
        // The second page repeats note 1, now pinned: its copy wins and leads. The unread count
        // and hasMore come from the newer page.
        val merged = first.append(NotesPage(listOf(pinned, AccountNote.read(row("3"), seller)!!), 1, 2, false))
        assertEquals(listOf("1", "3", "2"), merged.items.map { it.id })
        assertEquals(1 to false, merged.unread to merged.hasMore)
    }
}
