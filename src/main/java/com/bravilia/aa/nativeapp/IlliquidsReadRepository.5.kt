package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class IlliquidsReadRepository(
    private val database: SessionDatabase,
    private val authApi: AuthApi,
    private val artifacts: IlliquidsArtifactStore,
) {
    private val dao = database.illiquidsReadDao()


    // Replaces the scope's candidates with the rows of the export file, then marks the access as unlocked.
    // Returns null when the scope has no access row.
    private suspend fun replaceCandidates(
        scope: String,
        own: String?,
        covered: Set<String>,
        visible: Set<String>,
        file: File,
    ): Unit? = database.withTransaction {
        dao.clearCandidates(scope)
        val price = "sale_price" in visible
        coroutineContext.run {
            val batch = ArrayList<IlliquidsCandidate>(100)
            BinaryRows.read(FileInputStream(file)) { row ->
                ensureActive()
                val rowStore = row["store_code"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: throw IOException("Missing store in illiquids export")
                // A row from a store other than the own one aborts the whole import, and the
                // transaction rollback restores the cleared candidates.
                if (own != null && rowStore != own) throw AuthException(AuthFailure.AccessDenied)
                // Rows for stores outside the covered set are dropped without error.
                if (rowStore !in covered) return@read
                val category = row["report_5"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                val pages = if (price) row.amount("sale_price") else null
                val exposure = row.amount("stock")
                val days = row.amount("stock_days")
                val productState = if ("status" in visible) row["status"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } else null
                // Rows without any shown value are skipped
                if (category == null && exposure == null && pages == null && days == null && productState == null) return@read
                val product = row["product_id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: throw IOException("Missing article in illiquids export")
                batch += IlliquidsCandidate(scope, rowStore, product, category, exposure, pages, if ("ssr" in visible) row.amount("ssr") else null, days, productState)
                // Rows are inserted in batches of 100, and the remainder is flushed after the
                // read.
                if (batch.size == 100) { dao.insertCandidates(batch); batch.clear() }
            }
            if (batch.isNotEmpty()) dao.insertCandidates(batch)
            // The candidates stay inserted even when this returns null.
            val current = dao.access(scope) ?: return@run null
            dao.saveAccess(current.copy(unlocked = true, withSalePrice = price))
        }
    }

    /**
     * Missing, non-numeric, NaN or infinite values become null, so "inf" or "NaN" count as absent.
     */
    private fun Map<String, Any?>.amount(name: String): Double? = this[name]?.toString()?.toDoubleOrNull()?.takeIf { it.isFinite() }

    /**
     * Runs as one transaction, so either all three tables are cleared or none.
     */
    private suspend fun revoke(scope: String) { database.withTransaction { dao.clearAccess(scope); dao.clearChecks(scope); dao.clearCandidates(scope) } }
}
