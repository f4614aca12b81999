/*
 * Settles a clustering screen's state for one product. Detail is taken in order from the cached
 * cluster read, then the screen's existing detail, then a fallback built from the product itself.
 * The loading flag is always cleared.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.loadClusteringProduct(
    home: SessionScreen.Home,
    storeCode: String,
    product: CatalogProduct,
    loading: SessionScreen.Clustering,
) {
    // When offline the cached read is skipped, so the unavailable error is always set.
    val cached = if (home.offline) null else storefrontLocks.readCluster(home.session, storeCode, product.id)
    val pending = clusterAssignments.pending(home.session, product.id)
    val fallback = if (home.offline || pending != null) ClusterDetail(
        product = ClusterProduct(product.id, product.name, product.subgroup2, product.cluster, product.subgroup2?.let { r -> product.cluster?.let { c -> "$r-$c" } }
            ?: product.cluster, product.basePrice),
        addresses = emptyList(),
        subgroupProducts = emptyList(),
        subgroupUnavailable = false,
    ) else null
    updateClusteringRoute(
        loading,
        loading.copy(
            detail = cached ?: loading.detail ?: fallback,
            loading = false,
            pendingCategory = pending,
            errorResource = if (cached == null) R.string.clustering_unavailable else null,
        ),
    )
}
