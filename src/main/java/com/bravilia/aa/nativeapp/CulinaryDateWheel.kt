/*
 * Draws one scrolling column of a date or time picker and reports which row sits at its middle.
 * The caller owns the LazyListState: CulinaryDateWheel pads the list and snaps it so any row can
 * rest at the centre, and centeredCalendarItem reads the chosen index back from that same state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Every row is exactly this tall, and the centring inset below relies on it.
 */
private val wheelRow = 36.dp

/** The item nearest the middle of the wheel's viewport; the first visible item before layout. */
internal fun LazyListState.centeredCalendarItem(): Int {
    val info = layoutInfo
    val middle = (info.viewportStartOffset + info.viewportEndOffset) / 2
    // A row's centre is its offset plus half its size. A viewport from 0 to 180 has middle 90, so
    // a row at offset 72 with size 36 scores 0 and wins. With no visible rows, minByOrNull gives
    // null and firstVisibleItemIndex is used.
    return info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - middle) }?.index ?: firstVisibleItemIndex
}

/**
 * On the JVM both forms take a LazyListState, so this one needs its own JVM name to avoid a
 * signature clash.
 */
@JvmName("centeredCalendarItemOf")
internal fun centeredCalendarItem(state: LazyListState): Int = state.centeredCalendarItem()

/**
 * One wheel of a date or time picker: [count] rows of [format]ted items, 36 dp each, padded so
 * the first and last can reach the middle row, and snapping to whole rows.
 */
@Composable
internal fun CulinaryDateWheel(
    state: LazyListState,
    count: Int,
    maxHeight: Dp,
    color: Color,
    label: String,
    modifier: Modifier = Modifier,
    column: DateColumn = DateColumn.Centered,
    width: Dp = 60.dp,
    format: (Int) -> String,
) {
    // This is half the spare height. For maxHeight 180 dp it gives 72 dp, which puts the first
    // row's centre at 90 dp, the middle. Below 36 dp it stays 0.
    val inset = ((maxHeight - wheelRow) / 2).coerceAtLeast(0.dp)
    val alignment = when (column) {
        DateColumn.Day -> Alignment.CenterEnd
        DateColumn.Year -> Alignment.CenterStart
        DateColumn.Month, DateColumn.Centered -> Alignment.Center
    }
    Box(modifier.height(maxHeight).semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        LazyColumn(
            Modifier.width(width),
            state = state,
            contentPadding = PaddingValues(vertical = inset),
            flingBehavior = rememberSnapFlingBehavior(state),
        ) {
            items(count) { index ->
                Box(Modifier.fillMaxWidth().height(wheelRow), contentAlignment = alignment) {
                    Text(format(index), color = color, fontSize = 20.sp, maxLines = 1)
                }
            }
        }
    }
}
