package com.bravilia.aa.nativeapp

private fun storefrontSummaryMatches(
    request: StorefrontLiveScope,
    current: SessionScreen,
): Boolean {
    val storefronts = current as? SessionScreen.Storefronts
    // True unless the screen is Storefronts for this scope and still loading.
    return storefronts?.liveScope?.takeIf { it == request } == null || !storefronts.loading
}

/**
 * Lays a live summary over the shown store's entry (and its cached listing stays as read); the
 * changed screen, or null when the screen shows another scope or is still loading.
 */
internal fun SessionViewModel.receiveStorefrontSummary(
    request: StorefrontLiveScope,
    summary: StorefrontLiveSummary,
): SessionScreen.Storefronts? {
    val current = mutableScreen.value
    val storefronts = current as? SessionScreen.Storefronts ?: return null
    if (storefronts.liveScope != request || !storefrontSummaryMatches(request, current)) return null
    val updated = storefronts.copy(
        entries = storefronts.entries.map { if (it.id == summary.id) summary.applyTo(it) else it },
        selected = storefronts.selected?.let { if (it.id == summary.id) summary.applyTo(it) else it },
    )
    mutableScreen.value = updated
    return updated
}

