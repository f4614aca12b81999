/*
 * Builds a scrollable analytics screen from a list of account notes: task counts by status,
 * overdue and pinned counts, a completion rate, and the five most frequent authors.
 * NotesAnalyticsScreen works out every figure up front from the notes and the given time. It then
 * hands those figures to private card, status-row and author-row composables. Each of those draws
 * its bars through AnalyticsProgress, with ratios from fraction. The five two-stop color lists at
 * the end supply card gradients, and their first stop serves as a solid accent color.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlin.math.roundToInt

@Composable
internal fun NotesAnalyticsScreen(
    notes: List<AccountNote>,
    now: Date,
    palette: TaskPalette,
) {
    // Only notes flagged as tasks are counted here, so non-task notes appear only in notes.size
    // and in the author ranking.
    val total = notes.count { it.task }
    // A task counts as completed if its flag is set or its status is "approved", whatever its
    // other fields say.
    val completed = notes.count { it.task && (it.completed || it.status == "approved") }
    // The !completed guard keeps the in-progress and review buckets apart from completed, so no
    // task is counted twice among the three.
    val progress = notes.count { it.task && !it.completed && it.status == "in_progress" }
    val review = notes.count { it.task && !it.completed && it.status == "pending_approval" }
    // Sent is everything left over, including tasks with any other status string. For example, 10
    // tasks with 4 completed, 3 in progress and 1 pending give 2 sent.
    val sent = total - completed - progress - review
    // Overdue is counted separately from the status buckets, so it can overlap with them.
    val overdue = notes.count { it.task && it.overdue(now) }
    // Pinned counts every note, whether or not it is a task.
    val pinned = notes.count { it.pinned }
    val percent = fraction(completed, total)
    // The first matching threshold wins. For example, 7 of 10 (0.7) gives amber, 8 of 10 gives
    // green, and zero tasks give 0 and therefore red.
    val rateColor = when {
        percent >= .8f -> analyticsGreen.first()
        percent >= .5f -> analyticsAmber.first()
        else -> analyticsRed.first()
    }
    // Every note, task or not, is grouped by author name. The sort is stable, so authors with
    // equal counts keep the map's iteration order before the top five are taken.
    val topUsers = notes.groupingBy { it.authorName }.eachCount()
        .entries.sortedByDescending { it.value }.take(5)

    LazyColumn(contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 40.dp)) {
        // The whole screen sits in a single item, so it composes as one block rather than row by
        // row.
        item {
            AnalyticsSection(R.string.notes_analytics_summary, palette)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // This card shows notes.size, which includes non-task notes, while the other
                    // five cards use task-based counts.
                    AnalyticsCard(R.string.notes_analytics_total, notes.size, '\uf639', analyticsBlue, palette, Modifier.weight(1f))
                    AnalyticsCard(R.string.photo_send_notes, total, '\uf8c3', analyticsAmber, palette, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    AnalyticsCard(R.string.notes_complete, completed, '\uf3ff', analyticsGreen, palette, Modifier.weight(1f))
                    AnalyticsCard(R.string.notes_overdue_tag, overdue, '\uf661', analyticsRed, palette, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    AnalyticsCard(R.string.notes_progress, progress, '\uf403', analyticsPurple, palette, Modifier.weight(1f))
                    // Unlike the other cards, the pinned card builds its own gradient: a lighter
                    // yellow stop ending in amber's first stop.
                    AnalyticsCard(R.string.notes_pinned_tag, pinned, '\uf76c', listOf(Color(0xFFFBBF24), analyticsAmber.first()), palette, Modifier.weight(1f))
                }
            }

            Spacer(Modifier.height(24.dp))
            AnalyticsSection(R.string.notes_analytics_status, palette)
            // With no tasks, every bar would be zero, so the breakdown is replaced by an
            // empty-state message.
            if (total == 0) {
                Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.notes_analytics_empty), color = palette.muted, fontSize = 15.sp)
                }
            } else {
                Column(Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(14.dp)).padding(16.dp)) {
                    // All four rows divide by the same total, and the buckets are disjoint, so
                    // their bar lengths add up to one full width.
                    AnalyticsStatus(R.string.notes_sent, sent, total, Color(0xFF94A3B8), palette)
                    AnalyticsStatus(R.string.notes_progress, progress, total, analyticsPurple.first(), palette)
                    AnalyticsStatus(R.string.notes_review, review, total, analyticsAmber.first(), palette)
                    AnalyticsStatus(R.string.notes_approved, completed, total, analyticsGreen.first(), palette)
                }
            }

            Spacer(Modifier.height(24.dp))
            AnalyticsSection(R.string.notes_analytics_rate, palette)
            Column(
                Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(14.dp)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fraction is scaled and rounded to a whole percent, for example 2 of 3 gives
                // 66.67 and shows 67.
                Text(stringResource(R.string.notes_analytics_percent, (percent * 100).roundToInt()), color = rateColor, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.notes_analytics_completed), color = palette.muted, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                AnalyticsProgress(percent, rateColor, palette, 12.dp)
            }

            // The list is empty only when there are no notes at all.
            if (topUsers.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                AnalyticsSection(R.string.notes_analytics_authors, palette)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each author's bar is measured against all notes, not just tasks.
                    topUsers.forEach { (name, count) -> AnalyticsAuthor(name, count, notes.size, palette) }
                }
            }
        }
    }
}

@Composable
private fun AnalyticsSection(label: Int, palette: TaskPalette) {
    Text(stringResource(label), color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-.3f).sp)
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun AnalyticsCard(label: Int, count: Int, icon: Char, colors: List<Color>, palette: TaskPalette, modifier: Modifier) {
    Column(modifier.background(palette.card, RoundedCornerShape(14.dp)).padding(16.dp)) {
        Box(Modifier.size(36.dp).background(Brush.horizontalGradient(colors), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            ReportGlyph(icon, Color.White, 18)
        }
        Spacer(Modifier.height(12.dp))
        Text(count.toString(), color = palette.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(2.dp))
        Text(stringResource(label), color = palette.muted, fontSize = 13.sp)
    }
}

@Composable
private fun AnalyticsStatus(label: Int, count: Int, total: Int, color: Color, palette: TaskPalette) {
    // This row ignores palette.ink and picks pure white or black from the dark flag, showing the
    // label at reduced alpha.
    val ink = if (palette.dark) Color.White else Color.Black
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(stringResource(label), color = ink.copy(if (palette.dark) .7f else .87f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(count.toString(), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(4.dp))
    AnalyticsProgress(fraction(count, total), color, palette, 8.dp)
    // This spacer follows every row, including the last one, so it also pads the bottom of the
    // card.
    Spacer(Modifier.height(11.8.dp))
}

@Composable
private fun AnalyticsAuthor(name: String, count: Int, total: Int, palette: TaskPalette) {
    Row(
        Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp).background(Brush.horizontalGradient(analyticsBlue), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
            // Only the first character is shown, uppercased; an empty name shows "?".
            Text(name.firstOrNull()?.uppercase() ?: "?", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(name, Modifier.weight(1f), color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(count.toString(), color = palette.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // AnalyticsProgress fills the full available width, so this box caps the author bar at
        // 50dp.
        Box(Modifier.width(50.dp), contentAlignment = Alignment.TopStart) {
            AnalyticsProgress(fraction(count, total), analyticsBlue.first(), palette, 6.dp)
        }
    }
}

@Composable
private fun AnalyticsProgress(value: Float, color: Color, palette: TaskPalette, thickness: androidx.compose.ui.unit.Dp) {
    Box(
        Modifier.fillMaxWidth().height(thickness)
            .clip(RoundedCornerShape(thickness / 2))
            .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFE5E7EB)),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(Modifier.fillMaxWidth(value).height(thickness).background(color))
    }
}

/**
 * Guards against 0f / 0, which would give NaN and break fillMaxWidth and the percent text. For
 * example, 3 of 4 gives 0.75.
 */
private fun fraction(count: Int, total: Int) = if (total == 0) 0f else count.toFloat() / total

/**
 * Each list runs from a lighter stop to a darker one. Both stops feed the horizontal icon
 * gradients, while first() alone is used for bars and the rate text.
 */
private val analyticsBlue = listOf(Color(0xFF3B82F6), Color(0xFF2563EB))
private val analyticsGreen = listOf(Color(0xFF22C55E), Color(0xFF16A34A))
private val analyticsRed = listOf(Color(0xFFEF4444), Color(0xFFDC2626))
private val analyticsAmber = listOf(Color(0xFFF59E0B), Color(0xFFD97706))
private val analyticsPurple = listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED))
