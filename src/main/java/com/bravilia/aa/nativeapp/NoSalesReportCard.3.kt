/*
 * Renders status pieces of a no-sales report card: a red photo-required banner and a status line
 * for one NoSalesWireRow. NoSalesChecker picks the line's content from the row. With no non-blank
 * checkedAt, it shows when the row was created, as a waiting notice. Otherwise it shows who
 * checked it and when, through CheckedByDashboard, plus an exclusion date that is still current.
 * All timestamps go through NoSalesTimestampParser and culinaryDateFormat, and the formatted
 * strings are cached with remember against the row fields they come from.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.text.ParsePosition
import java.util.Date

/**
 * Matches only a whole zero-padded year-month-day string, because matches() needs the full input
 * to fit. Since the parts are fixed-width, comparing two such strings as text orders them like the
 * dates they name.
 */
private val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

/** Warning banner that a photo is required for the report. */
@Composable
private fun NoSalesPhotoWarning(dark: Boolean) {
    // Dark theme gets stronger alphas throughout so the banner stays visible. The fill fades from
    // left to right, from 0.15 to 0.08 in dark mode and from 0.08 to 0.04 in light mode.
    val tint = Color(0xFFEF4444)
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        tint.copy(alpha = if (dark) 0.15f else 0.08f),
                        tint.copy(alpha = if (dark) 0.08f else 0.04f),
                    ),
                ),
                shape,
            )
            .border(0.5.dp, tint.copy(alpha = if (dark) 0.30f else 0.20f), shape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(22.dp)
                .background(tint.copy(alpha = 0.15f), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf3f6', tint, 12)
        }
        Text(
            stringResource(R.string.no_sales_card_photo_required),
            color = if (dark) Color(0xFFFCA5A5) else Color(0xFFDC2626),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.1f).sp,
            lineHeight = 15.sp,
        )
    }
}

/** Status line of a no-sales row: since when it waits for a check, or who checked it and when. */
@Composable
private fun NoSalesChecker(row: NoSalesWireRow, today: String, secondary: Color) {
    val checkedAt = row.checkedAt?.takeIf { it.isNotBlank() }
    if (checkedAt == null) {
        // Recomputed only when createdAt changes. The parser's value is divided by 1000 before
        // Date uses it as epoch milliseconds. A null createdAt or an unparsable one gives null.
        val added = remember(row.createdAt) {
            row.createdAt?.let { NoSalesTimestampParser().instant(it) }?.let {
                culinaryDateFormat("dd.MM.yy").format(Date(it / 1000))
            }
        }
        // Without a usable creation time the unchecked row renders nothing at all.
        if (added == null) return
        Text(
            stringResource(R.string.no_sales_card_waiting, added),
            color = secondary,
            fontSize = 16.sp,
            fontFamily = storefrontFont,
            lineHeight = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }
    // A checked row with a missing or blank user name renders nothing, even if it has a timestamp.
    val userName = row.userName?.takeIf { it.isNotBlank() } ?: return
    // Keyed on checkedAt, so the parse and format run again only when that value changes. A failed
    // parse leaves timestamp null, and the time text is then left out.
    val timestamp = remember(checkedAt) {
        NoSalesTimestampParser().instant(checkedAt)?.let {
            culinaryDateFormat("dd.MM HH:mm").format(Date(it / 1000))
        }
    }
    // An exclusion date is shown only while it is today or later
    val excludeDate = remember(row.excludeUntil, today) {
        // take(10) cuts any time part off a longer value before the format check. The >= test
        // relies on today using the same year-month-day form. Any step that fails, including a
        // null parse, leaves excludeDate null and hides the excluded-until row.
        row.excludeUntil?.take(10)
            ?.takeIf { it.matches(DATE) && it >= today }
            ?.let { culinaryDateFormat().parse(it, ParsePosition(0)) }
            ?.let { culinaryDateFormat("dd.MM.yy").format(it) }
    }
    ArtLegendTarget(ArtLegendTip.CheckedBy) {
        CheckedByDashboard(excludeDate, timestamp, userName, secondary)
    }
}

/** Checked-by line with user and time, plus an optional excluded-until line. */
@Composable
private fun CheckedByDashboard(
    excludeDate: String?,
    timestamp: String?,
    userName: String,
    secondary: Color,
) {
    // Each Text has weight(1f, fill = false), so it takes only the width it needs. When the row is
    // too narrow the texts share the space and end in an ellipsis instead of wrapping, since
    // softWrap is off and maxLines is 1.
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.shell_checked_by),
            color = secondary,
            fontSize = 15.sp,
            fontFamily = storefrontFont,
            lineHeight = 18.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Text(
            userName,
            color = secondary,
            fontSize = 15.sp,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        timestamp?.let {
            Text(
                it,
                color = secondary,
                fontSize = 15.sp,
                fontFamily = storefrontFont,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
    // This Row comes after the first one as a sibling inside whatever layout wraps this
    // composable. Whether it sits below the first row therefore depends on that enclosing layout.
    excludeDate?.let {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.no_sales_card_excluded_until),
                color = secondary,
                fontSize = 15.sp,
                fontFamily = storefrontFont,
                lineHeight = 18.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(
                it,
                color = secondary,
                fontSize = 15.sp,
                fontFamily = storefrontFont,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}
