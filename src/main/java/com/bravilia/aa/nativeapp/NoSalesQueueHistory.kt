/*
 * Keeps an in-memory, synchronized record of completed drafts keyed by scope and record id, so
 * recording the same pair again replaces the earlier draft. Listing and clearing filter by scope,
 * and a null store means every store.
 */
package com.bravilia.aa.nativeapp

internal class NoSalesQueueHistory {
    private val completed = mutableMapOf<Pair<String, String>, NoSalesDraft>()

    @Synchronized
    fun record(drafts: Collection<NoSalesDraft>) {
        drafts.forEach { draft -> completed[draft.scope to draft.recordId] = draft }
    }

    @Synchronized
    fun list(scope: String, store: String?): Map<String, NoSalesDraft> =
        completed.values
            .filter { it.scope == scope && (store == null || it.store == store) }
            .associateBy(NoSalesDraft::recordId)

    @Synchronized
    fun clear(scope: String, store: String?) {
        completed.values.removeAll { it.scope == scope && (store == null || it.store == store) }
    }

    /**
     * Drops this scope's drafts from other stores and leaves other scopes untouched.
     */
    @Synchronized
    fun restrictTo(scope: String, store: String) {
        completed.values.removeAll { it.scope == scope && it.store != store }
    }

    @Synchronized
    fun remove(scope: String, recordId: String) {
        completed.remove(scope to recordId)
    }
}
