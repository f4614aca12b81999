/*
 * Shows a bottom sheet with four scroll wheels (day, 12-hour hour, minute, AM/PM) for choosing a
 * task deadline, and passes the chosen epoch milliseconds to pick when the done action is tapped.
 * The starting wheel positions come from value, or one day ahead when it is null, measured against
 * a calendar set to today's local midnight. The wheels' centered items are recomputed into
 * selectedMillis as the user scrolls. Both the starting value and the result are clamped so they
 * are never earlier than the next whole minute. Cancel and dismissing the sheet call close, while
 * done only calls pick.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Number of times the hour and minute sequences repeat, so those wheels look endless in both
 * directions: the hour wheel has 160 * 12 = 1920 items and the minute wheel 160 * 60 = 9600.
 */
private const val deadlineCycles = 160
/**
 * Items per cycle on the hour wheel; a wheel index modulo this gives the hour on the 12-hour dial.
 */
private const val deadlineHours = 12
/**
 * Items per cycle on the minute wheel; a wheel index modulo this gives the minute.
 */
private const val deadlineMinutes = 60

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskCreationDeadlineSheet(value: Long?, palette: TaskPalette, close: () -> Unit, pick: (Long) -> Unit) {
    // Next whole minute, fixed for the life of the sheet: 10:15:30 becomes 10:16:00, and an exact
    // 10:15:00.000 also becomes 10:16:00.
    val nowMinute = remember {
        val currentMinute = System.currentTimeMillis() / 60_000L
        (currentMinute + 1) * 60_000L
    }
    val valueCalendar = remember(value) {
        Calendar.getInstance().apply {
            // A null value defaults to 24 hours after nowMinute, and a past value is raised to
            // nowMinute.
            timeInMillis = (value ?: (nowMinute + 86_400_000L)).coerceAtLeast(nowMinute)
        }
    }
    // Seconds and milliseconds are already zero because nowMinute is minute-aligned, so this is
    // exactly local midnight; day-wheel index n means this date plus n days.
    val baseCalendar = remember {
        Calendar.getInstance().apply {
            timeInMillis = nowMinute
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }
    }
    // Start index for the day wheel: for a value tomorrow at 00:30 this gives 1.
    val dayOffset = remember(valueCalendar, baseCalendar) {
        // Keeps the base's midnight time fields and takes only the value's year, month and day, so
        // both sides of the subtraction are midnights.
        val valueDay = (baseCalendar.clone() as Calendar).apply {
            set(
                valueCalendar.get(Calendar.YEAR),
                valueCalendar.get(Calendar.MONTH),
                valueCalendar.get(Calendar.DAY_OF_MONTH),
            )
        }
        // Zone and DST offsets are added so the division counts whole local days
        ((valueDay.timeInMillis + valueDay.get(Calendar.ZONE_OFFSET) + valueDay.get(Calendar.DST_OFFSET) -
            (baseCalendar.timeInMillis + baseCalendar.get(Calendar.ZONE_OFFSET) + baseCalendar.get(Calendar.DST_OFFSET))) /
            86_400_000L).toInt()
    }
    val state = rememberLazyListState(initialFirstVisibleItemIndex = dayOffset)
    // Hour and minute wheels start in the middle of their repeated cycles
    val hourState = rememberLazyListState(
        initialFirstVisibleItemIndex = deadlineCycles * deadlineHours / 2 + valueCalendar.get(Calendar.HOUR),
    )
    // The midpoints 960 and 4800 are multiples of 12 and 60, so index % 12 still equals
    // Calendar.HOUR and index % 60 the minute; 3 PM starts the hour wheel at 963.
    val minuteState = rememberLazyListState(
        initialFirstVisibleItemIndex = deadlineCycles * deadlineMinutes / 2 + valueCalendar.get(Calendar.MINUTE),
    )
    // Index 0 is AM and 1 is PM, matching Calendar.AM_PM and the formatter below.
    val amPmState = rememberLazyListState(initialFirstVisibleItemIndex = valueCalendar.get(Calendar.AM_PM))
    // derivedStateOf re-reads the four wheel states, so this updates whenever a wheel's centered
    // item changes. It needs no keys because the base and nowMinute never change.
    val selectedMillis by remember {
        derivedStateOf {
            (baseCalendar.clone() as Calendar).apply {
                // Hour item 963 with PM gives 3 + 12 = 15, and minute item 4837 gives 37. Item %
                // 12 == 0 is shown as 12, so 12 AM maps to hour 0 and 12 PM to 12. A time earlier
                // today is clamped up to nowMinute.
                add(Calendar.DAY_OF_YEAR, centeredCalendarItem(state))
                set(
                    Calendar.HOUR_OF_DAY,
                    centeredCalendarItem(hourState) % deadlineHours + centeredCalendarItem(amPmState) * 12,
                )
                set(Calendar.MINUTE, centeredCalendarItem(minuteState) % deadlineMinutes)
            }.timeInMillis.coerceAtLeast(nowMinute)
        }
    }
    // Uses a fixed Russian locale whatever the device locale is, with abbreviated weekday, day of
    // month and abbreviated month.
    val format = remember { SimpleDateFormat("EEE, d MMM", Locale.forLanguageTag("ru-RU")) }
    val today = stringResource(R.string.task_creation_today)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The lambda reads the delegated state each time it is invoked, so done sends the selection
    // current at tap time rather than at composition.
    val done = remember(pick) { { pick(selectedMillis) } }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = palette.card,
        scrimColor = Color(0x33000000),
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        Column(Modifier.fillMaxWidth().height(320.dp)) {
            Row(
                Modifier.fillMaxWidth().height(52.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TaskCreationSheetAction(stringResource(R.string.cancel), Color(0xFF007AFF), close)
                TaskCreationSheetAction(stringResource(R.string.culinary_date_done), Color(0xFF007AFF), done)
            }
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Caps the wheel row at 344dp, and narrower screens use their full width; the
                // highlight band below is sized from the same value.
                val wheelWidth = minOf(344.dp, maxWidth)
                Row(
                    Modifier.width(wheelWidth).fillMaxHeight().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Approximate number of days up to the end of year 9999 at 365 days a year,
                    // with leap days ignored: a base year Y yields (10000 - Y) * 365 items.
                    val dayCount = (9999 - baseCalendar.get(Calendar.YEAR)) * 365 + 365
                    // Item 0 shows the localized today label, and any other item shows base plus
                    // that many days with its first letter capitalized.
                    val dayFormatter = remember(today, baseCalendar, format) {
                        { item: Int ->
                            if (item == 0) today else (baseCalendar.clone() as Calendar).apply {
                                add(Calendar.DAY_OF_YEAR, item)
                            }.let { format.format(it.time) }.replaceFirstChar { it.uppercase() }
                        }
                    }
                    // The day wheel gets weight 2.3 against 1 for each of the other wheels.
                    CulinaryDateWheel(
                        state,
                        dayCount,
                        this@BoxWithConstraints.maxHeight,
                        palette.ink,
                        stringResource(R.string.task_creation_deadline_day),
                        Modifier.weight(2.3f),
                        DateColumn.Centered,
                        130.dp,
                        format = dayFormatter,
                    )
                    // Item % 12 of 0 is shown as 12: item 960 shows "12" and item 965 shows "05".
                    val hourFormatter = remember {
                        { hour: Int -> (hour % deadlineHours).let { if (it == 0) 12 else it }.toString().padStart(2, '0') }
                    }
                    CulinaryDateWheel(
                        hourState,
                        deadlineCycles * deadlineHours,
                        this@BoxWithConstraints.maxHeight,
                        palette.ink,
                        stringResource(R.string.task_creation_deadline_hour),
                        Modifier.weight(1f),
                        DateColumn.Centered,
                        width = 32.dp,
                        format = hourFormatter,
                    )
                    val minuteFormatter = remember { { minute: Int -> (minute % deadlineMinutes).toString().padStart(2, '0') } }
                    CulinaryDateWheel(
                        minuteState,
                        deadlineCycles * deadlineMinutes,
                        this@BoxWithConstraints.maxHeight,
                        palette.ink,
                        stringResource(R.string.task_creation_deadline_minute),
                        Modifier.weight(1f),
                        DateColumn.Centered,
                        width = 32.dp,
                        format = minuteFormatter,
                    )
                    val amPmFormatter = remember { { item: Int -> if (item == 0) "AM" else "PM" } }
                    CulinaryDateWheel(
                        amPmState,
                        2,
                        this@BoxWithConstraints.maxHeight,
                        palette.ink,
                        stringResource(R.string.task_creation_deadline_half),
                        Modifier.weight(1f),
                        DateColumn.Centered,
                        42.dp,
                        format = amPmFormatter,
                    )
                }
                // Drawn after the wheel row inside the centered box, so it lies over the middle
                // rows as a translucent selection band, 6dp narrower than the row on each side.
                Box(
                    Modifier
                        .width(wheelWidth - 12.dp)
                        .height(36.dp)
                        .background(
                            if (palette.dark) {
                                // Uses a higher alpha for the dark palette so the band stays
                                // visible.
                                Color(0x3E767680)
                            } else {
                                Color(0x1E767680)
                            },
                            RoundedCornerShape(8.dp),
                        ),
                )
            }
        }
    }
}
