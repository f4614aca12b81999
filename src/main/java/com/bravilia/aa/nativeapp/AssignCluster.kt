/*
 * Submits a cluster value for a product, passing the session, offline flag and a check that this
 * saving screen is still current, then maps the outcome onto the screen. Queued keeps the value as
 * pending; Saved writes the cluster and name into the detail, clears subgroup products and
 * reloads; Rejected and Unavailable flag an error.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.assignCluster(
    saving: SessionScreen.Clustering,
    product: CatalogProduct,
    value: String,
    detail: ClusterDetail
) {
    val home = saving.analytics.home
    val outcome = clusterAssignments.submit(
        home.session,
        product.id,
        value,
        home.offline,
        { mutableScreen.value === saving }
    )
    // Ignore the outcome once the screen has moved on.
    if (mutableScreen.value !== saving) {
        return
    }
    when (outcome) {
        ClusterAssignment.Queued -> {
            mutableScreen.value = saving.copy(picking = false, submitting = false, saving = value)
        }

        is ClusterAssignment.Saved -> {
            val current = saving.copy(
                detail = detail.copy(
                    product = detail.product.copy(cluster = value, clusterName = outcome.name),
                    subgroupProducts = emptyList()
                ),
                picking = false,
                submitting = false,
                saving = null
            )
            mutableScreen.value = current
            // The just-published state is passed, not saving, so the load starts from the updated
            // detail.
            loadClusteringProduct(current, product)
        }

        // Unlike the other branches, picking keeps its prior value here.
        ClusterAssignment.Rejected, ClusterAssignment.Unavailable -> {
            mutableScreen.value = saving.copy(submitting = false, error = true)
        }
    }
}
