/*
 * Renders one row of the storefront version history by index. The version comes from `payloads`
 * and is marked latest when its id matches the first entry of `payload.versions`, which means the
 * two lists can differ. `first()` throws if `versions` is empty. The remembered action is rebuilt
 * only when `model` or the version changes. Both values are then passed to
 * `StorefrontHistoryCard`.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class StorefrontHistoryItemContent(
    private val payload: StorefrontHistoryView,
    private val payloads: List<StorefrontReport>,
    private val colors: StorefrontColors,
    private val model: SessionViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val version = payloads[index]
        val latest = payload.versions.first().id == version.id
        // Keying on both values keeps one action instance across recompositions of the same row.
        val action = remember(model, version) {
            OpenStorefrontVersionAction(
                model = model,
                version = version,
            )
        }
        StorefrontHistoryCard(
            version = version,
            latest = latest,
            colors = colors,
            onAction = action,
        )
    }
}
