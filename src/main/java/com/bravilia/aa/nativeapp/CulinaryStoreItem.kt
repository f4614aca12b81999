/*
 * Renders one store row of a lazy list as a CulinarySummary. The summary shows the store's title
 * and holds a one-element list with just that store. Its open action is remembered per model and
 * store, so it is recreated only when either changes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CulinaryStoreItem(
    private val items: List<CulinaryStore>,
    private val controls: List<CulinaryControl>,
    private val dark: Boolean,
    private val model: SessionViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val title = item.title
        val list = listOf(item)
        val value = remember(model, item) { CulinaryStoreAction(model, item) }
        CulinarySummary(title, list, controls, dark, onOpen = value)
    }
}
