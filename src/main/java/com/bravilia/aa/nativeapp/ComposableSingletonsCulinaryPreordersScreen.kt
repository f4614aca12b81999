/*
 * Keeps one LazyItemScope lambda that emits a 16dp-high Spacer, used as a blank vertical gap item
 * inside a lazy list.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCulinaryPreordersScreen {
    val spacerItem: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
        }
}
