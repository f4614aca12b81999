/*
 * Asks the session model for more products each time the near-end flow emits true.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow

@Composable
private fun MoreProductsCollector(model: SessionViewModel, nearEnd: Flow<Boolean>) {
    // Keyed on model only, so a new model restarts collection but a different nearEnd flow alone
    // does not.
    LaunchedEffect(model) {
        nearEnd.collect { loaded ->
            if (loaded) model.loadMoreProducts()
        }
    }
}
