/*
 * Keeps one retry label, tinted historyGreen, as a singleton composable lambda that is reused as
 * the same instance on every recomposition.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIlliquidsHistoryScreen {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Повторить",
            color = historyGreen
        )
    }
}
