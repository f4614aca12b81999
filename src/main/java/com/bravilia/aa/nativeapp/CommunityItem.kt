/*
 * Draws one community row of a lazy list from its index. It passes the row a callback that opens
 * that community, and disables the row while the messenger screen is loading.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CommunityItem(
    private val items: List<ChatCommunity>,
    private val palette: TaskPalette,
    private val screen: SessionScreen.Messenger,
    private val model: SessionViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The open callback is remembered per model and community, so it is rebuilt only when
        // either changes.
        MessengerCommunityRow(
            community = items[index],
            palette = palette,
            enabled = !screen.loading,
            open = remember(model, items[index]) { OpenCommunityAction(model, items[index]) },
        )
    }
}
