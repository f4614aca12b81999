/*
 * Draws the history screen for one dish. It has a navigation bar, a store header with an optional
 * edit action, a row of checkpoint time labels, and a pull-to-refresh list with one row per day.
 * Data comes in through the history view, the session and the times map. Every user action is
 * passed to a SessionViewModel method: close, open preorder, open the mean editor, or retry. A
 * clock string that updates on each minute boundary lives in remembered state, and that state
 * object is handed to every day row. The list footer shows a spinner, a retry action or an empty
 * message, chosen from the loading flag and the message.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

@Composable
fun CulinaryHistoryScreen(
    history: CulinaryHistoryView, storeTitle: String, session: Session,
    times: Map<CulinarySlot, String>, insets: PaddingValues, dark: Boolean, accent: Color,
    model: SessionViewModel
) {
    val bg = if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
    val ink = if (dark) Color(0xFFF2F2F7) else Color.Black
    val muted = if (dark) Color(0xFFAEAEB2) else Color(0x993C3C43)
    val shipment = kitchenColors(dark).shipment
    val urgent = if (dark) Color(0xFFFFBB5C) else Color(0xFF9C4B0B)
    // Slots are sorted by the same label the header shows: the override from times if present,
    // otherwise the slot's own time. The comparison is on strings, so "09:00" comes before "10:00"
    // as text. The day rows receive this same list, so their columns line up with the header.
    val columns = CulinarySlot.checkpoints.sortedBy { times[it] ?: it.time }
    val timeFormatter = remember { culinaryDateFormat("yyyy-MM-dd HH:mm") }
    // The MutableState object is kept rather than only delegated, because it is passed whole to
    // the day rows. Writes through clockTick update that same object, so the rows see each new
    // minute.
    val clock = remember { mutableStateOf(timeFormatter.format(System.currentTimeMillis())) }
    var clockTick by clock
    LaunchedEffect(timeFormatter) {
        // Refresh the clock at the start of every minute.
        while (true) {
            // This waits until the next whole minute. For example, if the current time modulo
            // 60,000 is 45,000 ms, the delay is 15,000 ms. The effect is keyed on the remembered
            // formatter, so it starts once and loops for as long as the screen is composed.
            delay(60_000 - System.currentTimeMillis() % 60_000)
            clockTick = timeFormatter.format(System.currentTimeMillis())
        }
    }
    Column(Modifier.fillMaxSize().background(bg)) {
        HistoryNavigation(
            history.dish.name,
            ink,
            accent,
            insets.calculateTopPadding(),
            model::closeCulinary,
            model::openCulinaryHistoryPreorder
        )
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    storeTitle, Modifier.weight(1f),
                    style = TextStyle(
                        color = ink, fontSize = 23.sp, fontWeight = FontWeight.Bold,
                        fontFamily = storefrontFont, lineHeight = 28.sp
                    )
                )
                if (session.profile.canAdjustCulinaryMeans) {
                    Row(
                        Modifier.heightIn(min = 44.dp)
                            .clickable(enabled = !history.loading, role = Role.Button) {
                                model.openCulinaryMeanEditor()
                            }
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val action = accent.copy(alpha = if (history.loading) .4f else 1f)
                        ReportGlyph('\uF37E', action, 17)
                        Box(Modifier.width(6.dp))
                        Text(
                            stringResource(R.string.culinary_preorder_edit_action),
                            style = TextStyle(
                                color = action, fontSize = 16.sp,
                                fontFamily = storefrontFont, lineHeight = 21.sp
                            )
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.Start, Alignment.Top) {
                columns.forEach {
                    // Slots that need stock are drawn up to 17sp, the others up to 16sp.
                    // Step-based auto-size shrinks the text as far as 8sp to keep it on one line.
                    // Each label gets weight 1f, so every column has the same width.
                    val fontSize = if (it.stockRequired) 17.sp else 16.sp
                    Text(
                        times[it] ?: it.time, Modifier.weight(1f).padding(horizontal = 3.dp),
                        autoSize = TextAutoSize.StepBased(8.sp, fontSize),
                        maxLines = 1,
                        style = TextStyle(
                            color = ink, fontSize = fontSize, fontWeight = FontWeight.Bold,
                            fontFamily = storefrontFont, textAlign = TextAlign.Center, lineHeight = 21.sp
                        )
                    )
                }
            }
        }
        // The "unavailable" message is left out here because the list footer shows a retry action
        // for it. Any other message is shown above the list. A storage error appears both here and
        // as the footer retry.
        val loadMessage = history.message?.takeUnless { it == R.string.culinary_history_unavailable }
        if (loadMessage != null) {
            Text(
                stringResource(loadMessage), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), ink
            )
        }
        // Because the indicator is empty, pulling shows nothing of its own. Progress appears only
        // as the spinner in the list footer. Releasing the pull calls retryCulinaryHistory.
        PullToRefreshBox(
            history.loading, model::retryCulinaryHistory, Modifier.fillMaxSize(),
            indicator = {}
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 12.dp, top = 0.dp, end = 12.dp,
                    bottom = 16.dp + insets.calculateBottomPadding()
                )
            ) {
                // Built once per list content pass. It gets the shared clock state, the sorted
                // columns and the colours. The result is then called for each item with the item
                // scope and the index.
                val day = CulinaryHistoryDayItem(
                    history.days, shipment, urgent, clock, columns, times, history, model,
                    session, dark, accent, muted
                )
                // Days are keyed by date. LazyColumn rejects duplicate keys, so each date must
                // appear only once in history.days.
                items(history.days.size, key = { history.days[it].date }) { index -> day(this, index) }
                item {
                    // Cases are checked in order. Loading wins over everything. Next, the two
                    // error messages show a retry action. The empty text appears only when there
                    // are no days and no message. Any other combination leaves the footer blank.
                    when {
                        history.loading -> Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                            CircularProgressIndicator(
                                Modifier.size(20.dp), strokeWidth = 2.dp, color = muted
                            )
                        }
                        history.message == R.string.culinary_history_unavailable ||
                            history.message == R.string.storage_error -> HistoryPageAction(
                            R.string.culinary_history_retry, accent, model::retryCulinaryHistory
                        )
                        history.days.isEmpty() && history.message == null -> Box(
                            Modifier.fillMaxWidth().padding(16.dp), Alignment.Center
                        ) { Text(stringResource(R.string.culinary_history_empty), color = ink) }
                    }
                }
            }
        }
    }
}

/**
 * A 44dp bar placed below the top inset. The title is centred, with a back button on the left and
 * a preorder button on the right. Each button reports a localized label to accessibility services.
 */
@Composable
private fun HistoryNavigation(
    title: String, ink: Color, accent: Color, top: Dp,
    onBack: () -> Unit, onPreorder: () -> Unit
) {
    Box(Modifier.fillMaxWidth().padding(top = top).height(44.dp), Alignment.TopStart) {
        val historyLabel = stringResource(R.string.culinary_history)
        // The title is inset by 56dp on each side to keep it away from the corner buttons. It
        // shrinks from 18sp to 16sp before it ellipsizes. Its content description is the history
        // label, not the dish name.
        Text(
            title, Modifier.align(Alignment.Center).padding(horizontal = 56.dp)
                .semantics { contentDescription = historyLabel },
            autoSize = TextAutoSize.StepBased(16.sp, 18.sp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = TextStyle(
                color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont, lineHeight = 22.sp
            )
        )
        val backLabel = stringResource(R.string.back)
        Box(
            Modifier.align(Alignment.CenterStart).size(44.dp)
                .semantics { contentDescription = backLabel }
                .clickable(role = Role.Button, onClick = onBack).padding(end = 5.dp),
            Alignment.Center
        ) { ReportGlyph('\uF3CF', accent, 28) }
        val preorderLabel = stringResource(R.string.culinary_preorder_form)
        Box(
            Modifier.align(Alignment.CenterEnd).size(width = 76.dp, height = 44.dp)
                .semantics { contentDescription = preorderLabel }
                .clickable(role = Role.Button, onClick = onPreorder),
            Alignment.Center
        ) { ReportGlyph('\uF638', accent, 20) }
    }
}

/**
 * A full-width tappable row at least 44dp tall. Its label is a string resource id, shown in the
 * accent colour.
 */
@Composable
private fun HistoryPageAction(label: Int, accent: Color, action: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = 12.dp),
        Alignment.Center
    ) {
        Text(
            stringResource(label),
            style = TextStyle(
                color = accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont, lineHeight = 21.sp
            )
        )
    }
}
