/*
 * Draws the filter bar above a report history list. It shows a row with a photo filter button, a
 * sold-only toggle and a period toggle, followed by lines for active filters, a reset link, sold
 * totals and a load failure notice. The composable keeps no state of its own. Every flag and the
 * current IlliquidsFilter come from the caller, and taps go back through toggleSold, togglePeriod
 * or selectFilter, so the bar changes only when the caller recomposes it with new values.
 * ArchiveFilterButton gives both toggles one shape whose fill and border get stronger while
 * active.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

/**
 * Single accent colour shared by the toggles' fill, border, active label, count badge, spinner and
 * glyph.
 */
private val archiveFilterPurple = Color(0xFF8B5CF6)

@Composable
fun ReportHistoryFilters(
    quantities: List<Double>,
    onlySold: Boolean,
    showPeriod: Boolean,
    loading: Boolean,
    failed: Boolean,
    filter: IlliquidsFilter,
    palette: TaskPalette,
    withPhoto: Int,
    withoutPhoto: Int,
    toggleSold: () -> Unit,
    togglePeriod: () -> Unit,
    selectFilter: (IlliquidsFilter) -> Unit,
) {
    // Only positive quantities count as sales. For example, [3.0, 0.0, 1.5] keeps [3.0, 1.5], so
    // the badge shows 2 and the summary reads 5 units, since 4.5 rounds up, over 2/3 cards.
    val displayed = quantities.filter { it > 0 }
    // True for every filter except All, including Mixed, Printing and Absent, which have no button
    // in this row; it controls whether the reset link appears.
    val hasMap = filter != IlliquidsFilter.All
    // Labels are built in a fixed order: sales first, then the period, then the item filter. All
    // falls to the else branch and adds nothing.
    val names = buildList {
        if (onlySold) add("продажи")
        if (showPeriod) add("новые дни")
        when (filter) {
            IlliquidsFilter.WithPhoto -> add("с фото")
            IlliquidsFilter.WithoutPhoto -> add("без фото")
            IlliquidsFilter.Mixed -> add("замиксовано")
            IlliquidsFilter.Printing -> add("отправлено на печать")
            IlliquidsFilter.Absent -> add("нет в магазине")
            else -> Unit
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
    ) {
        // Row height grows with the system font scale but never drops below 38dp. At fontScale 1.3
        // it is 49.4dp, and at 0.85 it stays 38dp. The buttons inside keep their own fixed 36dp
        // height.
        val rowHeight = 38.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
        Row(
            Modifier
                .fillMaxWidth()
                .height(rowHeight),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The callback gets a NoSalesFilter, and any value other than WithPhoto maps to
            // WithoutPhoto.
            ReportPhotoFilterButton(
                withPhoto,
                withoutPhoto,
            ) { selection ->
                val target = if (selection == NoSalesFilter.WithPhoto) {
                    IlliquidsFilter.WithPhoto
                } else {
                    IlliquidsFilter.WithoutPhoto
                }
                // Choosing the photo filter that is already active resets to all items.
                selectFilter(if (target == filter) IlliquidsFilter.All else target)
            }

            // Takes all width the photo button and the 44dp period toggle leave free. Taps are
            // ignored while loading, so the flag cannot change during a fetch.
            ArchiveFilterButton(
                modifier = Modifier.weight(1f),
                active = onlySold,
                enabled = !loading,
                click = toggleSold,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (onlySold) "Показать все" else "Продажи",
                        color = if (onlySold) archiveFilterPurple else palette.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = storefrontFont,
                        letterSpacing = 0.sp,
                        maxLines = 1,
                    )
                    // The count of cards with sales appears only while the list is unfiltered,
                    // because the active label already says what is shown.
                    if (!onlySold) {
                        Text(
                            text = displayed.size.toString(),
                            color = archiveFilterPurple,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = storefrontFont,
                            letterSpacing = 0.sp,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Fixed 44dp square-ish toggle. Its content description names the mode a tap would
            // switch to, not the current one.
            ArchiveFilterButton(
                modifier = Modifier
                    .width(44.dp)
                    .semantics {
                        contentDescription = if (showPeriod) {
                            "Учитывать только день отчёта"
                        } else {
                            "Учитывать последующие дни"
                        }
                    },
                active = showPeriod,
                enabled = !loading,
                click = togglePeriod,
            ) {
                // While loading, both toggles are disabled and this spinner takes the glyph's
                // place, so the period button is the only visible progress cue.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = archiveFilterPurple,
                        strokeWidth = 2.dp,
                    )
                } else {
                    ReportGlyph(
                        if (showPeriod) '\uF4FD' else '\uF50A',
                        archiveFilterPurple,
                        16,
                    )
                }
            }
        }

        // Hidden when no filter is on; joinToString uses its default ", " separator.
        if (names.isNotEmpty()) {
            Text(
                text = "Активен фильтр: ${names.joinToString()}",
                modifier = Modifier.padding(top = 3.dp),
                color = palette.muted,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 15.sp,
            )
        }
        // Resets only the item filter to All; onlySold and showPeriod are left as they are. It is
        // disabled while loading, like the toggles.
        if (hasMap) {
            Text(
                text = "Сбросить отбор позиций",
                modifier = Modifier
                    .clickable(
                        enabled = !loading,
                        role = Role.Button,
                    ) { selectFilter(IlliquidsFilter.All) }
                    .padding(vertical = 6.dp),
                color = Color(0xFF007AFF),
                fontSize = 13.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
            )
        }
        // Always shown. The denominator is every quantity, zeros included, while the sum and
        // numerator use only the positive ones, so the line can read "0 ед. · 0/5".
        Text(
            text = "Продано: ${displayed.sum().roundToLong()} ед. · карточек с продажами: ${displayed.size}/${quantities.size}",
            modifier = Modifier.padding(top = 3.dp),
            color = palette.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            lineHeight = 16.sp,
        )
        // The red is picked per palette.dark; the message does not say which control the arrow is.
        if (failed) {
            Text(
                text = "Не удалось загрузить другие дни. Нажмите стрелку для повтора.",
                modifier = Modifier.padding(top = 3.dp),
                color = Color(if (palette.dark) 0xFFFF453A else 0xFFFF3B30),
                fontSize = 13.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Shared toggle frame with a fixed 36dp height. The modifier order matters: clip comes before
 * clickable so the ripple stays inside the rounded corners, and padding comes last so the whole
 * box, not just the content, takes taps. The selected semantics expose active to accessibility
 * services. Alpha rises from 0.07 to 0.15 for the fill and from 0.09 to 0.30 for the border when
 * active.
 */
@Composable
private fun ArchiveFilterButton(
    modifier: Modifier,
    active: Boolean,
    enabled: Boolean,
    click: () -> Unit,
    content: @Composable () -> Unit,
) {
    // One shape for both clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier
            .height(36.dp)
            .clip(shape)
            .semantics { selected = active }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = click,
            )
            .background(archiveFilterPurple.copy(alpha = if (active) 0.15f else 0.07f))
            .border(
                width = 1.dp,
                color = archiveFilterPurple.copy(alpha = if (active) 0.30f else 0.09f),
                shape = shape,
            )
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
