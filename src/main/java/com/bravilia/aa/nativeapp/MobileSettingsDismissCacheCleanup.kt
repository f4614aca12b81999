package com.bravilia.aa.nativeapp

/**
 * Calls [SessionViewModel.dismissCacheCleanup] on the given view model.
 */
private class MobileSettingsDismissCacheCleanup(private val viewModel: SessionViewModel) : () -> Unit {
    /**
     * Every call forwards to the view model; repeated calls are not filtered.
     */
    override fun invoke() {
        viewModel.dismissCacheCleanup()
    }
}
