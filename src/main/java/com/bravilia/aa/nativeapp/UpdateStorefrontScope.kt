package com.bravilia.aa.nativeapp

internal suspend fun updateStorefrontScope(
    viewModel: SessionViewModel,
    scope: StorefrontLiveScope?
) {
    // Clear occupancy from the previous scope before observing the new one
    viewModel.mutableStorefrontOccupancy.value = null
    scope?.let { viewModel.observeStorefronts(it) }
}
