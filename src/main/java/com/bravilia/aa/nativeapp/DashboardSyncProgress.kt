/*
 * Pairs each sync stage with a fixed progress fraction and a string resource for its message.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

enum class DashboardSyncProgress(val fraction: Float, @param:StringRes val message: Int) {
    Preparing(0.1f, R.string.analytics_sync_preparing),
    Downloading(0.2f, R.string.analytics_sync_downloading),
    Saving(0.6f, R.string.analytics_sync_saving)
}
