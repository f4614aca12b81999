package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item that inserts a fixed 40 dp gap; this single top-level lambda is reused
 * everywhere.
 */
internal val NoteProductComparisonSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(40.dp))
}
