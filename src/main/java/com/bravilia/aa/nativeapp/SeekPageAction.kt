/*
 * Binds a pager, a fixed page, a scope and a zoom flag so callers only supply a target.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class SeekPageAction(
    val pager: PagerState,
    val page: Int,
    val onScreen: CoroutineScope,
    val zoomed: MutableState<Boolean>,
) : (Int) -> Unit {
    /**
     * Passes the fixed page together with the caller's target to seek.
     */
    override fun invoke(target: Int) {
        seek(pager, page, onScreen, zoomed, target)
    }
}
