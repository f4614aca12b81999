/*
 * Streams snapshot rows from the file through BinaryRows, checks each one against the session and
 * store scope, and inserts the rows it keeps through dao in batches of 100, with any remainder
 * written at the end. The snapshot receipt is written through receiptDao only after every row has
 * been read and inserted, so a thrown exception leaves no receipt, though batches already inserted
 * stay.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Imports a Flutter snapshot into the read model for a scope. Rows from another
// organization abort the import; rows outside the store scope and unsynced rows
// of other users are skipped.
internal suspend fun NoSalesRepository.importFlutterSnapshotRows(
    source: File,
    receiptDao: NoSalesDraftDao,
    scopeId: String,
    session: Session,
    readAccess: NoSalesReadAccess,
    storeCode: String?,
) {
    val buffer = ArrayList<NoSalesEntry>(100)
    // Captured outside the row callback so that each row can call ensureActive, which throws once
    // the caller's job is cancelled.
    val reader = currentCoroutineContext()
    FileInputStream(source).use { stream ->
        BinaryRows.read(stream) { row ->
            reader.ensureActive()
            val wire = NoSalesWireRow.fromSnapshot(row)
            val organization = row["org_code"]?.toString()
            // A row without org_code passes; only a present value that differs from the profile's
            // organization aborts.
            if (organization != null && organization != session.profile.organization) {
                throw IOException("Foreign Flutter No Sales snapshot")
            }
            // With any access other than Network, the row's storeCode must equal storeCode; a null
            // storeCode matches only rows whose storeCode is also null.
            val inScope = readAccess == NoSalesReadAccess.Network || wire.storeCode == storeCode
            // Needs is_synced to be present, so rows without it are never skipped here.
            val untrustedUnsynced = row["is_synced"] != null &&
                wire.synced == 0 &&
                wire.userId != session.profile.id
            if (inScope && !untrustedUnsynced) {
                buffer.add(NoSalesEntry(scopeId, wire))
                if (buffer.size == 100) {
                    dao.insertBatch(buffer)
                    buffer.clear()
                }
            }
        }
    }
    // Example: 250 kept rows give batches of 100, 100 and 50.
    if (buffer.isNotEmpty()) dao.insertBatch(buffer)
    receiptDao.recordFlutterReceipt(
        NoSalesFlutterReceipt(scopeId, "flutter:nosales-snapshot:v1")
    )
}
