package com.bravilia.aa.nativeapp

private fun storefrontSummaryMatches(
    request: StorefrontLiveScope,
    current: SessionScreen,
): Boolean {
    val storefronts = current as? SessionScreen.Storefronts
    // True unless the screen is Storefronts for this scope and still loading.
    return storefronts?.liveScope?.takeIf { it == request } == null || !storefronts.loading
}
