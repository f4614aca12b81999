/*
 * Draws a tile that opens the culinary daily report, and the full-screen report itself. The screen
 * reads the day, the loading flag and the snapshot from the given effectiveness state, and sends
 * back, step, refresh and day-change requests to SessionViewModel. Colors come from the palette
 * map at the end of the file, chosen by the accent setting and then split into light or dark by
 * theme. The accent color itself tints the day controls. The body lists shipment periods, any
 * exceptions and an observation table. One scroll state per day drives both the body scroll and
 * the header's raised background.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/**
 * Card-style tile with a whole-surface click target that calls open. It shows a large faded glyph
 * in the corner, an icon square and three lines of text. Dark theme swaps the surface, border,
 * text and glow alpha values.
 */
@Composable
fun CulinaryDailyReportTile(open: () -> Unit) {
    val dark = artDarkTheme()
    val shape = RoundedCornerShape(22.dp)
    val tint = Color(0xFF467344)
    val badge = Color(0xFF34C759)
    // The clip comes before background and clickable, so the background, the ripple and the corner
    // glyph all stay inside the 22dp rounded shape.
    Box(
        Modifier.fillMaxWidth().shadow(5.dp, shape).clip(shape)
            .background(if (dark) Color(0xFF1C1C1E) else Color.White)
            .border(0.6.dp, if (dark) Color(0xFF38383A) else Color(0xFFE5E5EA), shape)
            .clickable(role = Role.Button, onClick = open)
    ) {
        // The 16dp and 20dp offset pushes the 96-size glyph past the bottom-right edge, and the
        // clip above cuts it off. Its alpha is 0.13 in dark theme and 0.07 in light.
        ReportGlyph('\uF5C6', tint.copy(if (dark) .13f else .07f), 96, Modifier.align(Alignment.BottomEnd).offset(16.dp, 20.dp))
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            val icon = RoundedCornerShape(14.dp)
            Box(
                Modifier.size(48.dp).shadow(4.dp, icon).background(
                    Brush.linearGradient(listOf(tint, Color(0xFF2F685C))), icon
                ), contentAlignment = Alignment.Center
            ) { ReportGlyph('\uF5C6', Color.White, 23) }
            // Weight 1 lets the text column take the rest of the row, so both single-line texts
            // end in an ellipsis instead of pushing the icon.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.culinary_daily_report), color = if (dark) Color.White else Color.Black,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp, lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    stringResource(R.string.culinary_daily_description), color = if (dark) Color(0xFFAEAEB2) else Color(0xFF636366),
                    fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(9.dp))
                // The small "by day" badge uses the badge green as its text color, with a
                // translucent background of the same green.
                Text(
                    stringResource(R.string.culinary_daily_by_day),
                    Modifier.background(badge.copy(if (dark) .16f else .10f), RoundedCornerShape(7.dp)).padding(horizontal = 9.dp, vertical = 4.dp),
                    color = badge, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp
                )
            }
        }
    }
}

/**
 * Full-screen daily report. A fixed header holds the back button and the title. Below it, a
 * sliding area swaps day pages through CulinaryDaySlide and shows one of three states: a spinner,
 * an unavailable message or the report.
 */
@Composable
fun CulinaryDailyReportScreen(effectiveness: SessionScreen.CulinaryEffectiveness, values: PaddingValues, model: SessionViewModel) {
    // Both the system back gesture and the header back button route to the same model call, so
    // either way closes the report.
    BackHandler(true, model::closeCulinaryDailyReport)
    val settings = LocalMobileSettings.current
    val accentId = settings["appearance_accent"]
    // An unknown or missing accent id falls back to the blue palette. getValue cannot fail here
    // because "blue" is a key of the map.
    val palette = dailyReportColors[accentId] ?: dailyReportColors.getValue("blue")
    val dark = artDarkTheme()
    // Each palette entry is a pair of light colors to dark colors, so first is used in light theme
    // and second in dark.
    val colors = if (dark) palette.second else palette.first
    // If no mobile accent matches the id, the controls use 0xFF007AFF.
    val accent = Color(mobileAccents.firstOrNull { it.id == accentId }?.color ?: 0xFF007AFF)
    // A fresh scroll state for every day shown
    val header = key(effectiveness.day) { rememberScrollState() }
    // The header gets the scrolledHeader color once the body has scrolled by even one pixel, and
    // returns to the surface color at the top. derivedStateOf limits recomposition to when that
    // boolean flips.
    val elevated by remember(header) { derivedStateOf { header.value > 0 } }
    Column(Modifier.fillMaxSize().background(colors.surface).padding(values)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .background(if (elevated) colors.scrolledHeader else colors.surface),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DailyReportButton(null, R.string.back, colors.ink, width = 56, onClick = model::closeCulinaryDailyReport)
            DailyReportText(
                stringResource(R.string.culinary_daily_report), colors.ink, 22, 28, 0.0,
                Modifier.padding(start = 16.dp, end = 16.dp).semantics { heading() }, singleLine = true
            )
        }
        val today = culinaryDay()
        val previous = shiftedCulinaryDay(effectiveness.day, -1)
        // A next day exists only if it is not after today. The slide therefore offers no page past
        // today, matching the disabled forward button below. The string comparison follows date
        // order for zero-padded year-month-day values.
        val next = shiftedCulinaryDay(effectiveness.day, 1)?.takeIf { it <= today }
        // The slide receives the current state, a day extractor and the neighbouring days.
        // Changing to one of those days reports back through setCulinaryDailyReportDay.
        CulinaryDaySlide(effectiveness, { it.day }, previous, next, model::setCulinaryDailyReportDay, Modifier.weight(1f).fillMaxWidth()) { dayScreen ->
            val headerState = remember(dayScreen.day) { header }
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    DailyReportButton('\uF3D2', R.string.culinary_previous_day, accent) { model.stepCulinaryDailyReport(-1) }
                    // The day string is split on '-' and its parts are reversed, so YYYY-MM-DD is
                    // shown as DD.MM.YYYY.
                    DailyReportText(dayScreen.day.split('-').asReversed().joinToString("."), colors.ink, 22, 28, 0.0)
                    // The forward button is enabled only while the shown day is before today. When
                    // disabled, it is drawn in ink at 38% alpha instead of the accent color.
                    DailyReportButton('\uF3D3', R.string.culinary_next_day, accent, dayScreen.day < today, disabledColor = colors.ink.copy(alpha = .38f)) { model.stepCulinaryDailyReport(1) }
                    DailyReportButton('\uF49A', R.string.culinary_daily_refresh, accent, onClick = model::refreshCulinaryDailyReport)
                }
                val snapshot = dayScreen.report
                // The spinner shows only when nothing is cached yet. A refresh that runs while a
                // snapshot exists keeps the old report on screen.
                if (dayScreen.loading && snapshot == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(36.dp), color = accent, strokeWidth = 4.dp)
                } else if (snapshot == null) Box(Modifier.fillMaxSize().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
                    DailyReportText(stringResource(R.string.culinary_daily_unavailable), colors.ink, 14, 20, .25, align = TextAlign.Center)
                } else Column(Modifier.fillMaxSize().verticalScroll(headerState).padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                    DailyReportHeading(R.string.culinary_daily_shipments, colors.ink)
                    // Cards follow the iteration order of the periods map. The same map is looked
                    // up by slot below to give each exception its time.
                    snapshot.periods.values.forEach { period ->
                        ShipmentCard(period, colors)
                    }
                    // The exceptions heading and its spacer appear only when there is at least one
                    // exception. The observations section always shows, even with no rows.
                    if (snapshot.exceptions.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        DailyReportHeading(R.string.culinary_daily_exceptions, colors.ink)
                        snapshot.exceptions.forEach { exception ->
                            ExceptionRow(exception, snapshot.periods[exception.slot]?.time ?: "null", colors)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    DailyReportHeading(R.string.culinary_daily_observations, colors.ink)
                    ObservationTable(snapshot, colors)
                    DailyReportText(stringResource(R.string.culinary_daily_note), colors.ink, 14, 20, .25)
                }
            }
        }
    }
}

/**
 * 48dp-high touch target with a content description from the label resource. A null glyph draws
 * the back arrow. Any other glyph is drawn in color, or in disabledColor when enabled is false.
 */
@Composable
private fun DailyReportButton(
    glyph: Char?, label: Int, color: Color, enabled: Boolean = true, width: Int = 48,
    disabledColor: Color = color.copy(alpha = .38f), onClick: () -> Unit
) {
    val name = stringResource(label)
    Box(Modifier.size(width.dp, 48.dp).semantics { contentDescription = name }
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
        if (glyph == null) {
            // Back arrow drawn on a 24-unit grid
            Canvas(Modifier.size(24.dp)) {
                // scale converts the 24-unit grid to pixels. For a 24dp box at a density of 2,
                // scale is 2, so the shaft runs from x=8 to x=40 px with a 4 px stroke.
                val scale = size.width / 24f
                drawLine(color, Offset(4 * scale, 12 * scale), Offset(20 * scale, 12 * scale), strokeWidth = 2 * scale)
                // Both arms start at the shaft's left tip (4,12) and end 7 units right and 7 units
                // up or down, forming the arrow head.
                drawLine(color, Offset(4 * scale, 12 * scale), Offset(11 * scale, 5 * scale), strokeWidth = 2 * scale)
                drawLine(color, Offset(4 * scale, 12 * scale), Offset(11 * scale, 19 * scale), strokeWidth = 2 * scale)
            }
        } else ReportGlyph(glyph, if (enabled) color else disabledColor, 24)
    }
}

@Composable
private fun DailyReportHeading(title: Int, ink: Color) {
    DailyReportText(
        stringResource(title), ink, 16, 24, .15,
        Modifier.semantics { heading() }, weight = FontWeight.Medium
    )
}

/**
 * A rounded card for one period. The first line shows the period time and the shipment weight. The
 * second line shows the period's counts and its requested, covered, pending and exception weights.
 * The card's outer 4dp padding sits outside its shadow so neighbouring cards do not touch.
 */
@Composable
private fun ShipmentCard(period: CulinaryDailyReport.Period, colors: DailyReportColors) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().padding(4.dp).shadow(1.dp, shape)
            .background(colors.card, shape).padding(start = 16.dp, top = 8.dp, end = 24.dp, bottom = 8.dp)
    ) {
        DailyReportText(
            stringResource(R.string.culinary_daily_period, period.time, period.shipmentKg), colors.ink, 16, 24, .5
        )
        DailyReportText(
            stringResource(
                R.string.culinary_daily_period_detail, period.decisions, period.shipments, period.preorders,
                period.requestedKg, period.coveredKg, period.pendingKg, period.exceptionKg
            ), colors.detail, 14, 20, .37
        )
    }
}

@Composable
private fun ExceptionRow(item: CulinaryDailyReport.ExceptionRow, time: String, colors: DailyReportColors) {
    // A pending exception uses the pending label. Every other exception uses the attention label.
    val label = stringResource(if (item.pending) R.string.culinary_daily_exception_pending else R.string.culinary_daily_exception_attention)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            DailyReportText(stringResource(R.string.culinary_daily_exception_title, item.store, item.dish), colors.ink, 16, 24, .5)
            DailyReportText(stringResource(R.string.culinary_daily_exception_title, time, label), colors.detail, 14, 20, .25)
        }
        // The uncovered weight sits at the end of the row in small text. The weighted column
        // beside it takes the remaining width.
        DailyReportText(stringResource(R.string.culinary_daily_quantity, item.uncoveredKg), colors.detail, 11, 16, .5, weight = FontWeight.Medium)
    }
}

/**
 * Builds a table with a time column, a recorded column and a zero-count column. The table is laid
 * out column by column so each column sizes to its widest cell. Every cell has a fixed height, so
 * cells in separate columns still line up as rows.
 */
@Composable
private fun ObservationTable(report: CulinaryDailyReport, colors: DailyReportColors) {
    val header = listOf(stringResource(R.string.culinary_daily_time), stringResource(R.string.culinary_daily_recorded), stringResource(R.string.culinary_daily_zeros))
    val rows = report.observations.map { row ->
        val recorded = if (report.expected > 0) "${row.recorded} / ${report.expected}" else row.recorded.toString()
        listOf(row.time, recorded, row.zeros.toString())
    }
    val headerHeight = 56.dp
    val rowHeight = 48.dp
    val table = listOf(header) + rows
    // The table scrolls sideways when its columns are wider than the screen, using its own scroll
    // state separate from the page scroll.
    Box(Modifier.horizontalScroll(rememberScrollState())) {
        Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            header.indices.forEach { column ->
                Column(Modifier.width(IntrinsicSize.Max)) {
                    table.forEachIndexed { row, values ->
                        Box(Modifier.fillMaxWidth().height(if (row == 0) headerHeight else rowHeight), contentAlignment = Alignment.Center) {
                            DailyReportText(
                                values[column], colors.ink, 14, 20, if (row == 0) .1 else .25, Modifier.fillMaxWidth(),
                                weight = if (row == 0) FontWeight.Medium else FontWeight.Normal,
                                align = if (column == 0) TextAlign.Start else TextAlign.End, singleLine = true
                            )
                        }
                    }
                }
            }
        }
        // Dividers drawn over the table, one above each data row
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
            for (row in rows.indices) {
                // Each divider sits 1dp above the top of its data row. Row 0 lands at 55dp and row
                // 2 at 56 + 2·48 − 1 = 151dp, so these offsets must follow headerHeight and
                // rowHeight.
                HorizontalDivider(Modifier.offset(y = headerHeight + row * rowHeight - 1.dp), color = colors.divider)
            }
        }
    }
}

/**
 * Shared text helper that takes size, line height and letter spacing as plain numbers in sp.
 * singleLine turns off wrapping and ellipsizes. Otherwise text wraps and clips.
 */
@Composable
private fun DailyReportText(
    value: String, color: Color, size: Int, line: Int, tracking: Double, modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal, align: TextAlign = TextAlign.Start, singleLine: Boolean = false
) = Text(
    value, modifier, softWrap = !singleLine,
    overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
    style = TextStyle(
        color = color, fontSize = size.sp, fontWeight = weight, letterSpacing = tracking.sp, textAlign = align, lineHeight = line.sp,
        lineHeightStyle = LineHeightStyle(
            LineHeightStyle.Alignment.Center,
            LineHeightStyle.Trim.None
        )
    )
)

/**
 * Palettes keyed by accent id. Each value pairs a light DailyReportColors with a dark one, with
 * six colors in each, and the screen picks one by theme. Adding an accent id without an entry here
 * makes it fall back to blue.
 */
private val dailyReportColors = mapOf(
    "blue" to (DailyReportColors(0xFFF9F9FF, 0xFFF3F3FA, 0xFF1A1B20, 0xFF44474F, 0xFFC4C6D0, 0xFFE0E2EC) to DailyReportColors(0xFF111318, 0xFF1A1B20, 0xFFE2E2E9, 0xFFC4C6D0, 0xFF44474F, 0xFF292C36)),
    "indigo" to (DailyReportColors(0xFFFCF8FF, 0xFFF6F2FA, 0xFF1B1B21, 0xFF47464F, 0xFFC8C5D0, 0xFFE4E0EC) to DailyReportColors(0xFF131318, 0xFF1B1B21, 0xFFE5E1E9, 0xFFC8C5D0, 0xFF47464F, 0xFF2C2C36)),
    "purple" to (DailyReportColors(0xFFFFF7FC, 0xFFFBF1F8, 0xFF1E1A1F, 0xFF4C444D, 0xFFCEC3CE, 0xFFEBDFEA) to DailyReportColors(0xFF161217, 0xFF1E1A1F, 0xFFE9E0E7, 0xFFCEC3CE, 0xFF4C444D, 0xFF322A33)),
    "pink" to (DailyReportColors(0xFFFFF8F7, 0xFFFFF0F0, 0xFF221919, 0xFF524343, 0xFFD7C1C1, 0xFFF3DDDD) to DailyReportColors(0xFF1A1111, 0xFF221919, 0xFFF0DEDE, 0xFFD7C1C1, 0xFF524343, 0xFF382929)),
    "red" to (DailyReportColors(0xFFFFF8F7, 0xFFFFF0EE, 0xFF231918, 0xFF534341, 0xFFD8C2BE, 0xFFF4DDDA) to DailyReportColors(0xFF1A1110, 0xFF231918, 0xFFF1DEDC, 0xFFD8C2BE, 0xFF534341, 0xFF382927)),
    "orange" to (DailyReportColors(0xFFFFF8F5, 0xFFFFF1E8, 0xFF211A14, 0xFF51443A, 0xFFD5C3B6, 0xFFF1DFD0) to DailyReportColors(0xFF19120C, 0xFF211A14, 0xFFEFE0D5, 0xFFD5C3B6, 0xFF51443A, 0xFF372A1F)),
    "yellow" to (DailyReportColors(0xFFFFF8F1, 0xFFFBF3E5, 0xFF1F1B13, 0xFF4C4639, 0xFFCFC6B4, 0xFFEBE2CE) to DailyReportColors(0xFF16130B, 0xFF1F1B13, 0xFFEAE1D4, 0xFFCFC6B4, 0xFF4C4639, 0xFF322C1E)),
    "green" to (DailyReportColors(0xFFF7FBF2, 0xFFF1F5EC, 0xFF181D18, 0xFF424940, 0xFFC2C9BD, 0xFFDDE4D9) to DailyReportColors(0xFF101510, 0xFF181D18, 0xFFE0E4DB, 0xFFC2C9BD, 0xFF424940, 0xFF262F25)),
    "teal" to (DailyReportColors(0xFFF5FAFC, 0xFFEFF4F6, 0xFF171D1E, 0xFF3F484B, 0xFFBFC8CB, 0xFFD7E4E7) to DailyReportColors(0xFF0E1416, 0xFF171D1E, 0xFFDEE3E5, 0xFFBFC8CB, 0xFF3F484B, 0xFF232F31)),
    "cyan" to (DailyReportColors(0xFFF6FAFE, 0xFFF0F4F8, 0xFF181C1F, 0xFF41484D, 0xFFC1C7CE, 0xFFDBE3EA) to DailyReportColors(0xFF0F1417, 0xFF181C1F, 0xFFDFE3E7, 0xFFC1C7CE, 0xFF41484D, 0xFF252E33)),
    "mint" to (DailyReportColors(0xFFF4FBF9, 0xFFEFF5F3, 0xFF161D1C, 0xFF3F4947, 0xFFBEC9C7, 0xFFD7E5E2) to DailyReportColors(0xFF0E1514, 0xFF161D1C, 0xFFDDE4E2, 0xFFBEC9C7, 0xFF3F4947, 0xFF222F2E)),
    "brown" to (DailyReportColors(0xFFFFF8F4, 0xFFFFF1E5, 0xFF211B13, 0xFF4F4539, 0xFFD3C4B4, 0xFFF0E0CF) to DailyReportColors(0xFF18120B, 0xFF211B13, 0xFFEDE0D4, 0xFFD3C4B4, 0xFF4F4539, 0xFF352B1E)),
    "graphite" to (DailyReportColors(0xFFF9F9FF, 0xFFF3F3FA, 0xFF1A1B20, 0xFF44474F, 0xFFC5C6D0, 0xFFE1E2EC) to DailyReportColors(0xFF111318, 0xFF1A1B20, 0xFFE2E2E9, 0xFFC5C6D0, 0xFF44474F, 0xFF292C36))
)
