/*
 * Checks parseFlutterIlliquidsDraft on a single outbox row. The baseline row from row() yields a
 * draft. Each assertNull below changes one thing, either one field or the latest cutoff, and the
 * function then returns null.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The illiquids rules: which checks of the old Flutter app's outbox become drafts. */
class IlliquidsRulesTest {
    /**
     * The id "7" matches the row's _owner_user_id. The padded name comes back trimmed as the
     * draft's manager.
     */
    private val profile = Profile("7", "ivan", " Ivan Petrov ", "nash", "S1", "manager")

    /**
     * Builds the accepted baseline. Each pair in changes is put over it, replacing one key's
     * value.
     */
    private fun row(vararg changes: Pair<String, Any>) = JSONObject(
        mapOf(
            "_pending" to true, "_owner_user_id" to "7", "validation_version" to 3, "_local_revision" to "12:3",
            "store_code" to "S1", "product_id" to "1001", "report_date" to "2026-12-15", "product_name" to "Milk",
            "checked_at" to "2026-12-15 10:00:00", "showcase" to 1, "price_tag" to 0, "quarantine" to 2,
        ),
    ).apply { changes.forEach { (key, value) -> put(key, value) } }

    /**
     * The default cutoff falls after the baseline checked_at, so the baseline row passes.
     */
    private fun parse(row: JSONObject, latest: String = "2026-12-16 00:00:00") =
        parseFlutterIlliquidsDraft(row, "scope", profile, latest)

    @Test
    fun onlyTheProfilesValidPendingChecksBecomeDrafts() {
        val draft = parse(row())!!
        // The revision is "flutter:" followed by the row's _local_revision, "12:3".
        assertEquals("flutter:12:3", draft.revision)
        assertEquals("Ivan Petrov", draft.manager)
        assertEquals("Milk", draft.name)
        assertEquals(2, draft.quarantine)
        assertNull(draft.photoId)
        assertNull(parse(row("_owner_user_id" to "8")))
        // A cutoff of 09:00 falls before the check at 10:00.
        assertNull(parse(row(), latest = "2026-12-15 09:00:00"))
        assertNull(parse(row("quarantine" to 4)))
        // The baseline has no availability key; adding -1 is refused.
        assertNull(parse(row("availability" to -1)))
        // This checked_at falls on the day before report_date.
        assertNull(parse(row("checked_at" to "2026-12-14 10:00:00")))
    }
}
