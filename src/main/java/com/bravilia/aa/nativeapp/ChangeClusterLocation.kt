/*
 * Saves an added or edited cluster location while the saving screen stays current, then writes
 * either the updated address list or a failed editor back to the screen.
 */
package com.bravilia.aa.nativeapp

internal suspend fun changeClusterLocation(active: SessionScreen.Clustering, original: ClusterAddress?, editor: ClusterLocationEditor, model: SessionViewModel, store: String, detail: ClusterDetail, saving: SessionScreen.Clustering, location: String) {
    val session = active.analytics.home.session
    // After a failed attempt to add a new location, reload the cluster and drop it if it was regrouped meanwhile
    val fresh = detail.takeIf { original != null || !editor.failed }
        ?: model.storefrontLocks.readCluster(session, store, detail.product.id)?.takeIf { it.product.cluster == detail.product.cluster }
    // The comparison is by identity, so any screen change during the read drops this result.
    if (model.mutableScreen.value !== saving) return
    // Only when adding (original is null), an address with the same text is reused and no write is
    // made.
    val existing = fresh?.addresses?.firstOrNull { original == null && it.address == location }
    val receipt = existing?.let { ClusterLocationReceipt(it.clusterId, it) } ?: fresh?.let { model.storefrontLocks.changeClusterLocation(session, store, it, original, location) { model.mutableScreen.value === saving } }
    if (model.mutableScreen.value !== saving) return
    model.mutableScreen.value = when {
        // The old address and the receipt's address are removed before the receipt's is appended,
        // which keeps a single copy. The list is then sorted by address text.
        receipt != null -> active.copy(detail = detail.copy(addresses = (fresh ?: detail).addresses.filterNot { it.id == original?.id || it.id == receipt.address?.id }.plus(listOfNotNull(receipt.address)).sortedBy { it.address }, clusterId = receipt.clusterId))
        else -> active.copy(editor = editor.copy(failed = true))
    }
}
