/*
 * Indexes the collected revisions of one day from JSON rows and answers whether a sync row or an
 * illiquids position matches one of them. fromRows turns each usable row into a revision key of
 * source, source id, store, product, check time in microseconds and quantity, and maps that key to
 * the row's id. Rows that fail a check, and any key formed twice, leave the key out. excluding
 * builds a new, smaller index from an existing one.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/** Collected revisions of one day, mapped to the ids of their rows. */
class ReportPickingIndex private constructor(
    private val day: String,
    private val collected: Map<Revision, String>,
) {
    /**
     * Key that a collected row and a local row must share exactly; checkedMicros keeps sub-second
     * precision, so rows a fraction of a second apart differ.
     */
    private data class Revision(
        val source: String,
        val sourceId: String,
        val store: String,
        val product: String,
        val checkedMicros: Long,
        val quantity: Long,
    )

    /**
     * Only rows with synced equal to 1 can match; the key is rebuilt from the row's own fields,
     * and fields that fail revision give null, which is never a key.
     */
    fun isCollected(row: NoSalesWireRow): Boolean =
        row.synced == 1 && collected.containsKey(revision(
            "nosales", row.id, row.storeCode, row.productId, row.checkedAt, row.requestQuantity, day,
        ))

    /**
     * True only when this index is for today, the position's check is for the same day and nothing
     * is pending; illiquids keys use the day as source id, matching the daily rows kept by
     * fromRows.
     */
    fun isCollected(position: IlliquidsPosition, today: String = culinaryDay()): Boolean {
        val check = position.check ?: return false
        return day == today && check.day == day && position.pending == null &&
            collected.containsKey(revision("illiquids", day, check.store, check.article, check.checkedAt,
                check.requestQuantity, day))
    }

    /**
     * Drops every revision whose row id is in pending; the day is kept.
     */
    fun excluding(pending: Set<String>): ReportPickingIndex = ReportPickingIndex(
        day,
        collected.filterValues { it !in pending },
    )

    companion object {
        // Row ids must be exactly 64 lowercase hex characters.
        private val id = Regex("[a-f0-9]{64}")
        // Date, time, an optional fraction of one to six digits and an optional Z or numeric zone,
        // with or without a colon, separated by a space or T.
        private val timestamp = Regex(
            """(\d{4}-\d{2}-\d{2})[ T](\d{2}:\d{2}:\d{2})(?:\.(\d{1,6}))?(Z|[+-]\d{2}:?\d{2})?""",
        )

        fun fromRows(day: String, organization: String, rows: List<JSONObject>): ReportPickingIndex {
            val seen = mutableSetOf<Revision>()
            val collected = mutableMapOf<Revision, String>()
            for (row in rows) {
                val source = row.opt("source") as? String ?: continue
                val sourceId = row.opt("source_id") as? String ?: continue
                // Illiquids rows count only when their source id is this day; sources other than
                // nosales and illiquids are skipped.
                val daily = source == "illiquids" && sourceId == day
                if (source != "nosales" && !daily) continue
                // A missing or JSON null org_code fits any organization; any other value must
                // equal organization.
                val org = if (row.isNull("org_code")) null else row.opt("org_code")
                if (org != null && org != organization) continue
                // Quantity is parsed through its text, so a string such as "5" still forms a key;
                // the type check below then rejects that row and blocks the key.
                val quantity = row.opt("quantity")
                val revision = revision(source, sourceId, row.opt("store_code") as? String,
                    row.opt("product_id") as? String, row.opt("checked_at") as? String,
                    quantity.toString().toLongOrNull(), day) ?: continue
                val idValue = row.opt("id") as? String
                val version = row.opt("version")
                // A key is kept only from the first row that forms it: a second row with the same
                // key removes it, and since seen already holds it, every later one does too.
                val first = seen.add(revision)
                // Besides duplicates, a row is dropped when it is not collected, is pending or in
                // conflict, lacks a well-formed id, or has a non-integer quantity or a missing,
                // non-integer or negative version.
                if (!first || row.opt("collected") != true ||
                    row.opt("_pending") == true || row.opt("_conflict") == true ||
                    idValue == null || !id.matches(idValue) ||
                    (quantity !is Int && quantity !is Long) ||
                    (version !is Int && version !is Long) || (version as Number).toLong() < 0
                ) {
                    collected.remove(revision)
                    continue
                }
                collected[revision] = idValue
            }
            return ReportPickingIndex(day, collected)
        }

        private fun revision(
            source: String,
            sourceId: String,
            store: String?,
            product: String?,
            checkedAt: String?,
            quantity: Long?,
            day: String,
        ): Revision? {
            // Blank source id, store or product, and a missing or non-positive quantity, give no
            // key.
            if (sourceId.isBlank() || store.isNullOrBlank() || product.isNullOrBlank() ||
                quantity == null || quantity <= 0L
            ) return null
            // A null check time is matched as empty text, which the pattern rejects.
            val match = timestamp.matchEntire((checkedAt ?: "").trim()) ?: return null
            val (date, time, fraction, zone) = match.destructured
            // A missing zone is read as +03:00
            val offset = when {
                // A numeric zone loses its colon, so +05:30 becomes +0530, and Z becomes +0000, so
                // the text always fits the Z pattern.
                zone != "" && zone != "Z" -> zone.replace(":", "")
                zone.isEmpty() -> "+0300"
                else -> "+0000"
            }
            val text = "${date}T$time$offset"
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
            // Strict parsing rejects out-of-range fields such as hour 25 instead of rolling them
            // over.
            format.isLenient = false
            val position = ParsePosition(0)
            val parsed = format.parse(text, position) ?: return null
            // The whole text must be consumed; for illiquids the parsed instant must also fall on
            // this day according to culinaryDay.
            if (position.index != text.length || (source == "illiquids" && culinaryDay(parsed) != day)) return null
            // parsed.time holds whole seconds only, as the fraction was left out of text; adding
            // the fraction padded to six digits gives microseconds, so fraction 25 adds 250000.
            val micros = parsed.time * 1000 + fraction.padEnd(6, '0').toLong()
            return Revision(source, sourceId, store, product, micros, quantity)
        }
    }
}
