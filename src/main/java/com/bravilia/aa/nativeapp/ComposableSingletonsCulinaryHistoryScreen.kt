package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Held in an object so every use shares one lambda instance.
 */
internal object ComposableSingletonsCulinaryHistoryScreen {
    // Empty content of the pull-to-refresh box
    val pullToRefreshContent: @Composable BoxScope.() -> Unit =
        {
        }
}
