/*
 * Shows a store's total as one line of muted text, formatted through a string resource with the
 * total as its argument.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

internal class StoreStatsLabel(
    private val stats: ReportStoreStats,
    private val palette: TaskPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Sizes in sp follow the user's font scale.
        Text(
            text = stringResource(R.string.storefront_short_positions, stats.total),
            color = palette.muted,
            fontSize = 14.sp,
            lineHeight = 17.sp,
        )
    }
}
