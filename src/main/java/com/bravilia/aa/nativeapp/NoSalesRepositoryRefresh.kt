/*
 * Loads the scope's acknowledged rows and Flutter drafts into maps, clears the scope, then streams
 * the snapshot with the same organization, scope and sync checks as the plain import. Each kept
 * row is written either as its stored acknowledged entry or as a fresh entry, in batches of 100.
 * After all rows are written, confirmed drafts get a receipt and are removed, the snapshot receipt
 * is recorded and the revoked-access receipt is dropped.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Rebuilds the local read model of a scope from a Flutter snapshot. Acknowledged
// rows that still hold against the snapshot are kept, and drafts the snapshot
// confirms are recorded as received and removed.
internal suspend fun NoSalesRepository.refreshAcknowledged(
    scope: CoroutineScope,
    scopeId: String,
    snapshot: File,
    readAccess: NoSalesReadAccess,
    storeCode: String?,
    session: Session,
): List<NoSalesDraft> {
    // Read before dao.clear wipes the scope; associateBy keeps the last entry for a duplicate id.
    val acknowledgedRows = dao.confirmed(scopeId).associateBy { it.row.id }
    val draftDao = database.noSalesDrafts()
    val localDrafts = draftDao.flutterDrafts(scopeId).associateBy { it.recordId }
    val confirmedDrafts = mutableListOf<NoSalesDraft>()
    // From here a thrown exception leaves the scope holding only the batches already inserted.
    dao.clear(scopeId)
    // Cancellation is checked against the passed scope's job rather than the current coroutine's.
    val check = scope.coroutineContext
    val buffer = ArrayList<NoSalesEntry>(100)
    BinaryRows.read(snapshot.inputStream()) { row ->
        check.ensureActive()
        val wire = NoSalesWireRow.fromSnapshot(row)
        val organization = row["org_code"]?.toString()
        if (organization != null && organization != session.profile.organization) {
            throw IOException("Foreign Flutter No Sales snapshot")
        }
        val inScope = readAccess == NoSalesReadAccess.Network || wire.storeCode == storeCode
        val untrustedUnsynced = row["is_synced"] != null &&
            wire.synced == 0 &&
            wire.userId != session.profile.id
        if (inScope && !untrustedUnsynced) {
            // A local draft counts as confirmed only when confirmedFlutterBy accepts this snapshot
            // row for the current profile.
            val acknowledged =
                localDrafts[wire.id]?.takeIf { it.confirmedFlutterBy(wire, session.profile) }
            if (acknowledged != null) confirmedDrafts += acknowledged
            // The stored acknowledged entry replaces the snapshot's version only when keepAgainst
            // holds; otherwise a fresh entry is built from the wire row.
            val acknowledgedRow = acknowledgedRows[wire.id]
                ?.takeIf { it.keepAgainst(wire) }
            buffer += acknowledgedRow ?: NoSalesEntry(scopeId, wire)
            if (buffer.size == 100) {
                dao.insertBatch(buffer)
                buffer.clear()
            }
        }
    }
    if (buffer.isNotEmpty()) dao.insertBatch(buffer)
    // Each confirmed draft gets a receipt for its own operation before it is removed.
    confirmedDrafts.forEach {
        draftDao.recordFlutterReceipt(NoSalesFlutterReceipt(scopeId, it.operation))
        draftDao.remove(scopeId, it.recordId, it.operation)
    }
    draftDao.recordFlutterReceipt(
        NoSalesFlutterReceipt(scopeId, "flutter:nosales-snapshot:v1")
    )
    // A successful refresh drops the revoked-access receipt for this scope.
    draftDao.removeFlutterReceipt(
        scopeId,
        "access:nosales-read:revoked"
    )
    // Returns the drafts that were removed, in snapshot order.
    return confirmedDrafts
}
