/*
 * Refreshes one store's cached no-sales daily sales from the API. It stops while the catalog is
 * importing, or when a full-history snapshot still counts as current. Otherwise it downloads to a
 * temp file and saves only if the catalog's file date is unchanged afterwards. An access-denied
 * auth failure clears the scope's cache.
 */
package com.bravilia.aa.nativeapp

import java.io.File
import java.io.IOException

internal class RefreshStoreBlock(
    private val generation: CatalogGeneration?,
    private val repository: NoSalesDailySalesRepository,
    private val session: Session,
    private val scope: String,
    private val store: String,
    private val force: Boolean,
) {
    suspend fun run() {
        try {
            // A supplied generation saves one API call; either way it is checked again after the
            // download.
            val currentGeneration = this.generation ?: repository.api.catalogGeneration(session)
            if (currentGeneration.importing) {
                return
            }
            val snapshot = repository.dao.snapshot(scope, store)
            // Force skips the freshness check, and a missing or partial snapshot always downloads.
            if (!force && snapshot?.fullHistory == true) {
                val stamp = CatalogStamp(
                    scope,
                    snapshot.generation,
                    snapshot.synchronizedAt,
                )
                if (!ProductCatalog.needsRefresh(stamp, currentGeneration, System.currentTimeMillis())) {
                    return
                }
            }
            val directory = File(repository.cacheDirectory, "daily-sales-sync").apply { mkdirs() }
            // Deletes older temp files with the same prefix before this run creates its own.
            directory.listFiles().orEmpty()
                .filter { it.name.startsWith("daily-sales-") }
                .forEach { it.delete() }
            val file = File.createTempFile("daily-sales-", ".binary", directory)
            try {
                repository.api.downloadNoSalesDailySales(session, store, file)
                // Only save when the catalog did not change while downloading.
                val confirmed = repository.api.catalogGeneration(session)
                if (confirmed.importing || currentGeneration.fileDate != confirmed.fileDate) {
                    return
                }
                repository.save(scope, store, confirmed.fileDate, file)
            } finally {
                // The temp file is deleted whether the save succeeded, was skipped or threw.
                file.delete()
            }
        } catch (e: AuthException) {
            when (e.reason) {
                // Only access-denied clears the whole scope's cached data; other auth failures
                // keep it.
                AuthFailure.AccessDenied -> repository.clear(scope)
                else -> Unit
            }
            return
        } catch (e: IOException) {
            // Network and file failures leave the cached data as it is.
            return
        }
    }
}
