/*
 * Shows a Monday-first month grid in a modal bottom sheet for picking one day, with month and
 * weekday names in Russian. The selected day and the bounds arrive as text, are cut to their first
 * ten characters and are parsed as ISO dates. Text that fails to parse counts as absent. The
 * arrows move the shown month freely, only days outside the bounds are disabled, and a pick
 * reports the ISO date without closing the sheet.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Used for month and weekday names and for capitalising the month title.
 */
private val russian = Locale.forLanguageTag("ru-RU")

/**
 * A month calendar in a bottom sheet for picking one day (yyyy-MM-dd). It opens on [selectedDay]'s
 * month; days before [minimum] or after [maximum] cannot be picked. A pick goes to [select]; the
 * [doneText] button and dismissing go to [close].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CulinaryDateSheet(
    selectedDay: String?,
    background: Color,
    foreground: Color,
    accent: Color,
    minimum: String? = null,
    maximum: String? = null,
    @StringRes titleRes: Int = R.string.culinary_date_choose,
    @StringRes doneText: Int = R.string.culinary_date_done,
    close: () -> Unit,
    select: (String) -> Unit,
) {
    // A value with a time part still parses, because only the date prefix is read. An unparsable
    // value selects nothing.
    val selected = selectedDay?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    // An unparsable bound is treated as no bound.
    val first = minimum?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    val last = maximum?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    // Resets to the selected day's month whenever selectedDay changes. With no valid selection,
    // the sheet opens on the current month.
    var month by remember(selectedDay) { mutableStateOf(YearMonth.from(selected ?: LocalDate.now())) }
    // Skipping the partial state opens the sheet fully expanded.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = background) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(titleRes), Modifier.weight(1f), color = foreground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The done text only calls close and does not report a day.
                Text(
                    stringResource(doneText),
                    Modifier.clickable(role = Role.Button, onClick = close).padding(8.dp),
                    color = accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The arrows ignore the bounds, so a month whose days are all disabled can still
                // be shown.
                Text("‹", Modifier.clickable(role = Role.Button) { month = month.minusMonths(1) }.padding(12.dp), color = accent, fontSize = 22.sp)
                // LLLL gives the standalone month name, which is capitalised and followed by the
                // year.
                Text(
                    month.format(DateTimeFormatter.ofPattern("LLLL yyyy", russian)).replaceFirstChar { it.uppercase(russian) },
                    Modifier.weight(1f),
                    color = foreground,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                Text("›", Modifier.clickable(role = Role.Button) { month = month.plusMonths(1) }.padding(12.dp), color = accent, fontSize = 22.sp)
            }
            Row(Modifier.fillMaxWidth()) {
                // DayOfWeek entries run from Monday to Sunday, matching the grid's columns.
                java.time.DayOfWeek.entries.forEach { day ->
                    Text(
                        day.getDisplayName(TextStyle.SHORT, russian),
                        Modifier.weight(1f),
                        color = foreground.copy(alpha = .6f),
                        fontSize = 12.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }
            // Monday has the value 1, so a month starting on a Wednesday gets 2 empty leading
            // cells and one starting on a Sunday gets 6.
            val lead = month.atDay(1).dayOfWeek.value - 1
            // For example, a 31-day month starting on a Wednesday makes 33 cells, chunked into
            // five rows with five cells in the last.
            val cells = List(lead) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
            cells.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(2.dp)) {
                    (0 until 7).forEach { index ->
                        val date = week.getOrNull(index)
                        // Missing cells in a short last week stay as empty boxes, so each row
                        // keeps seven equal columns.
                        Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                            if (date != null) {
                                // The bounds are inclusive, so the minimum and maximum days
                                // themselves can be picked.
                                val enabled = (first == null || !date.isBefore(first)) && (last == null || !date.isAfter(last))
                                val chosen = date == selected
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1f)
                                        .clip(CircleShape)
                                        .background(if (chosen) accent else Color.Transparent)
                                        .clickable(enabled = enabled, role = Role.Button) { select(date.toString()) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The selected day is white on the accent, and disabled days
                                    // fade to 30% alpha.
                                    Text(
                                        date.dayOfMonth.toString(),
                                        color = when {
                                            chosen -> Color.White
                                            enabled -> foreground
                                            else -> foreground.copy(alpha = .3f)
                                        },
                                        fontSize = 16.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
