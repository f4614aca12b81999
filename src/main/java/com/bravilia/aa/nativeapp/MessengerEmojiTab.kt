/*
 * Draws one category tab of an emoji picker backed by a PagerState. The tab compares the pager's
 * current page with its own index to decide whether it is selected. A tap launches an animated
 * scroll to that index in the caller's coroutine scope. The category label and the selected flag
 * are also exposed to accessibility services.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One category tab of the emoji picker: its icon, highlighted while its page shows; a tap turns to the page. */
@Composable
internal fun MessengerEmojiTab(category: MessengerEmojiCategory, index: Int, pagerState: PagerState, scope: CoroutineScope) {
    // This is read from the pager on every recomposition, so the highlight follows swipes as well
    // as taps without any state of its own.
    val selected = pagerState.currentPage == index
    val label = stringResource(category.label)
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0x1F767680) else Color.Transparent)
            .clickable(role = Role.Tab) { scope.launch { pagerState.animateScrollToPage(index) } }
            .semantics {
                contentDescription = label
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(category.icon, fontSize = 22.sp)
    }
}
