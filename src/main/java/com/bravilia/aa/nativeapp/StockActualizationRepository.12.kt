package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class StockActualizationRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val dao: StockActualizationDao
) {
    private suspend fun applyConfirmedFieldRevocations(session: Session, scope: String) {
        val confirmed = dao.access(scope) ?: return
        val visible = api.visibleCatalogMetrics(session)
        // A field stays visible only if it was already confirmed and the server still lists it, so
        // this can revoke access but never grant it.
        val updated = confirmed.copy(
            priceVisible = confirmed.priceVisible && "sale_price" in visible,
            receiptVisible = confirmed.receiptVisible && "last_receipt_date" in visible,
            ssrVisible = confirmed.ssrVisible && "ssr" in visible,
            dailySalesVisible = confirmed.dailySalesVisible && "daily_sales" in visible,
            statusVisible = confirmed.statusVisible && "status" in visible,
            visibleFields = visibleCatalogFields(confirmed).filter { it.key in visible }.joinToString(",") { it.key }
        )
        // An unchanged access is not rewritten, so its sync marker is kept.
        if (updated == confirmed) return
        // The stored access is saved with its sync marker reset.
        dao.saveAccess(updated.copy(syncToken = null, syncedAt = 0L))
    }

    private suspend fun replace(
        scope: String,
        storeKey: String,
        access: StockActualizationAccess,
        visibleFields: Set<String>,
        file: File
    ) = database.withTransaction {
        dao.clearStates(scope)
        // Captured so each row checks for cancellation; cancelling throws, and the transaction
        // rolls back, clearing included.
        val write = coroutineContext
        val pending = ArrayList<StockActualizationState>(100)
        BinaryRows.read(file.inputStream()) { row ->
            write.ensureActive()
            pending += StockActualizationState.fromRow(scope, storeKey, row, visibleFields)
            // Inserts in batches of 100; 250 rows give 100, 100, then 50 below.
            if (pending.size == 100) {
                dao.insert(pending)
                pending.clear()
            }
        }
        if (pending.isNotEmpty()) dao.insert(pending)
        // Saved last, so the access commits only together with the full row set.
        dao.saveAccess(access)
    }

    private suspend fun revoke(scope: String) {
        database.withTransaction {
            dao.clearAccess(scope)
            dao.clearStates(scope)
        }
    }

    private data class CatalogAccessRead(
        val access: StockActualizationAccess,
        val previous: StockActualizationAccess?,
        val visible: Set<String>
    )

}
