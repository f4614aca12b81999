package com.bravilia.aa.nativeapp

import java.io.File
import kotlinx.coroutines.sync.Mutex

class IlliquidsReadRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val stores: StoreSnapshotRepository,
    private val catalog: ProductCatalog,
    private val endpoint: String,
    private val cache: File,
    private val dailySales: NoSalesDailySalesRepository,
) {
    internal val dao = database.illiquidsRead()
    private val lock = Mutex()

    suspend fun hasIndexedSnapshot(session: Session): Boolean {
        // The lookup scope combines the endpoint and the session.
        val scope = culinaryScope(endpoint, session)
        // A missing access row counts as not indexed, so this returns true only when indexed is
        // true.
        return dao.access(scope)?.indexed == true
    }
}
