package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

private const val wheelCycles = 200
private val wheelItemHeight = 36.dp

/** Index of the wheel item whose middle is nearest the middle of the viewport. */
internal fun LazyListState.centeredCalendarItem(): Int {
    val info = layoutInfo
    val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
    return info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) }?.index
        ?: firstVisibleItemIndex
}

@JvmName("centeredCalendarItemOf")
internal fun centeredCalendarItem(state: LazyListState): Int = state.centeredCalendarItem()

/**
 * The date moved into [earliest]..[latest] (each [year, month, day], either may be empty for no
 * bound), with the day first cut to the month's length: 2025-02-31 gives 2025-02-28.
 */
internal fun correctNoteDeadline(year: Int, month: Int, day: Int, earliest: List<Int>, latest: List<Int>): List<Int> {
    val date = listOf(year, month, day.coerceIn(1, culinaryMonthDays(year, month)))
    val order = compareBy<List<Int>>({ it[0] }, { it[1] }, { it[2] })
    return when {
        earliest.size == 3 && order.compare(date, earliest) < 0 -> earliest
        latest.size == 3 && order.compare(date, latest) > 0 -> latest
        else -> date
    }
}

private fun culinaryDateParts(day: String?): List<Int>? =
    day?.takeIf { shiftedCulinaryDay(it, 0) == it }?.split('-')?.map(String::toInt)

/** One scrolling column of a date or time picker; the centred item is the chosen one. */
@Composable
internal fun CulinaryDateWheel(
    state: LazyListState,
    count: Int,
    height: Dp,
    color: Color,
    label: String,
    modifier: Modifier = Modifier,
    column: DateColumn = DateColumn.Centered,
    width: Dp = 64.dp,
    format: (Int) -> String,
) {
    val align = when (column) {
        DateColumn.Day -> TextAlign.End
        DateColumn.Month -> TextAlign.Start
        DateColumn.Year, DateColumn.Centered -> TextAlign.Center
    }
    val padding = ((height - wheelItemHeight) / 2).coerceAtLeast(0.dp)
    Box(modifier.height(height).semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        LazyColumn(
            Modifier.width(width).height(height),
            state = state,
            contentPadding = PaddingValues(vertical = padding),
            flingBehavior = rememberSnapFlingBehavior(state),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            items(count) { index ->
                Box(Modifier.fillMaxWidth().height(wheelItemHeight), contentAlignment = Alignment.Center) {
                    Text(format(index), Modifier.fillMaxWidth(), color = color, fontSize = 20.sp, textAlign = align, maxLines = 1)
                }
            }
        }
    }
}

/**
 * A bottom sheet with day, month and year wheels. A date outside [earliest]..[latest] turns the
 * wheels back to the nearest allowed one; Done hands on the chosen day as yyyy-MM-dd.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CulinaryDateSheet(
    selectedDay: String,
    background: Color,
    foreground: Color,
    accent: Color,
    earliest: String? = null,
    latest: String? = null,
    @StringRes titleRes: Int = R.string.culinary_date_choose,
    @StringRes closeRes: Int = R.string.cancel,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    val bounds = remember(earliest, latest) { culinaryDateParts(earliest).orEmpty() to culinaryDateParts(latest).orEmpty() }
    val start = remember(selectedDay, bounds) {
        val today = culinaryDateParts(culinaryDay())!!
        val chosen = culinaryDateParts(selectedDay) ?: today
        correctNoteDeadline(chosen[0], chosen[1], chosen[2], bounds.first, bounds.second)
    }
    val firstYear = bounds.first.getOrNull(0) ?: (start[0] - 10)
    val lastYear = bounds.second.getOrNull(0) ?: (start[0] + 10)
    val yearWheel = rememberLazyListState(start[0] - firstYear)
    val monthWheel = rememberLazyListState(wheelCycles * 12 / 2 + start[1] - 1)
    val dayWheel = rememberLazyListState(wheelCycles * 31 / 2 + start[2] - 1)
    val valid = remember { mutableStateOf(start) }
    val wheelDate by remember {
        derivedStateOf {
            listOf(
                firstYear + yearWheel.centeredCalendarItem(),
                monthWheel.centeredCalendarItem() % 12 + 1,
                dayWheel.centeredCalendarItem() % 31 + 1,
            )
        }
    }
    LaunchedEffect(yearWheel, monthWheel, dayWheel) {
        snapshotFlow { wheelDate to (yearWheel.isScrollInProgress || monthWheel.isScrollInProgress || dayWheel.isScrollInProgress) }
            .collect(DeadlineFlowCollector(bounds.first, bounds.second, valid, yearWheel, firstYear, monthWheel, dayWheel))
    }
    val months = remember {
        val format = java.text.SimpleDateFormat("LLLL", Locale.forLanguageTag("ru-RU"))
        List(12) { month ->
            format.format(Calendar.getInstance().apply { set(2000, month, 1) }.time).replaceFirstChar { it.uppercase() }
        }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = background,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(stringResource(closeRes), Modifier.clickable(onClick = onDismiss), color = accent, fontSize = 17.sp)
                Text(stringResource(titleRes), color = foreground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.culinary_date_done),
                    Modifier.clickable {
                        val (year, month, day) = valid.value
                        onSelected(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day))
                    },
                    color = accent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Center) {
                CulinaryDateWheel(dayWheel, wheelCycles * 31, 216.dp, foreground, stringResource(R.string.culinary_date_day), Modifier.weight(1f), DateColumn.Day, 48.dp) {
                    (it % 31 + 1).toString()
                }
                CulinaryDateWheel(monthWheel, wheelCycles * 12, 216.dp, foreground, stringResource(R.string.culinary_date_month), Modifier.weight(2f), DateColumn.Month, 140.dp) {
                    months[it % 12]
                }
                CulinaryDateWheel(yearWheel, lastYear - firstYear + 1, 216.dp, foreground, stringResource(R.string.culinary_date_year), Modifier.weight(1f), DateColumn.Year, 72.dp) {
                    (firstYear + it).toString()
                }
            }
        }
    }
}
