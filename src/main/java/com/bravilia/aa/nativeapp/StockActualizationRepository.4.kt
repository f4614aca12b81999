package com.bravilia.aa.nativeapp

import androidx.room.withTransaction
import org.json.JSONObject

class StockActualizationRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val catalog: ProductCatalog,
    private val endpoint: String
) {
    private val dao: StockActualizationDao = database.stockActualization()

    suspend fun noteProductComparison(
        session: Session,
        note: AccountNote,
        offline: Boolean
    ): NoteProductComparison {
        val productId = note.productId ?: throw AuthException(AuthFailure.InvalidResponse)
        val productSnapshot = note.productSnapshot ?: throw AuthException(AuthFailure.InvalidResponse)
        val saved = JSONObject(productSnapshot)
        // The saved snapshot must describe the same product as the note, otherwise the note is
        // rejected as invalid.
        if (saved.storefrontText("id") != productId) throw AuthException(AuthFailure.InvalidResponse)
        val scope = culinaryScope(endpoint, session)
        val access = dao.access(scope)
        // Offline, missing stored access counts as not allowed to view other stores.
        val canViewOtherStores =
            if (offline) access?.allowsOtherStores == true else api.canViewOtherStores(session)
        val restriction = if (canViewOtherStores) {
            null
        } else {
            // A restricted user without a store code cannot be scoped, so access is denied.
            session.profile.storeCode ?: throw AuthException(AuthFailure.AccessDenied)
        }
        val visible: Set<String> = if (offline) {
            (access?.visibleCatalogFields() ?: emptyList()).mapTo(LinkedHashSet<String>()) { it.key }
        } else {
            api.visibleCatalogMetrics(session)
        }
        // Local access no longer matches the current restriction or visible fields.
        val stale = !(access != null &&
            access.assignedOnly == restriction &&
            access.visibleCatalogFields() == CatalogStoreField.fromKeys(visible))
        // Only online calls refresh, and only when access is stale or the scope has no states;
        // offline calls always use whatever is stored.
        if (!offline && (stale || !dao.hasStates(scope))) {
            if (refresh(session, true) == CatalogSyncResult.AccessDenied) {
                throw AuthException(AuthFailure.AccessDenied)
            }
        }
        return database.withTransaction {
            // Access is read again here because the refresh above may have replaced it; isInStore
            // is false when access is missing, its restriction differs, or no states exist.
            val current = dao.access(scope)
            val isInStore = current != null && current.assignedOnly == restriction && dao.hasStates(scope)
            val inventory = readNoteSnapshot(session, scope, productId, restriction, visible)?.let(::JSONObject)
            NoteProductComparison(
                note.product ?: "",
                note.created,
                saved,
                inventory,
                visible,
                restriction,
                isInStore
            )
        }
    }

    private suspend fun readNoteSnapshot(
        session: Session,
        scope: String,
        article: String,
        restriction: String?,
        visible: Set<String>
    ): String? {
        val products = database.products()
        var product = products.activeProduct(catalog.stockScope(session, restriction), article)
        // Without a store restriction, fall back to the session-wide catalog.
        if (product == null && restriction == null) {
            product = products.activeProduct(catalog.sessionScope(session), article)
        }
        if (product == null) return null
        val states = dao.statesForProduct(scope, article, restriction)
        // States are ordered oldest first.
        return noteSnapshot(product, states.sortedBy { it.created }, visible, restriction == null)
    }
}
