/*
 * Renders two pieces of the archive history screen: a card that shows one illiquids check as it
 * stood on a selected day, and a tappable row that summarizes one report date. The card looks up
 * an archived card for the selected day, store and article. It passes that card's product and
 * sales, together with the check's history position, into HistoricalIlliquidsPosition. The row
 * shows the day's heading and a count line, and returns the tapped date through onOpen.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun IlliquidsHistoryCard(
    selection: ArchiveHistoryCheckSelection,
    model: SessionViewModel,
    palette: TaskPalette,
    history: SessionScreen.IlliquidsHistory,
    s: String,
    check: IlliquidsCheck,
) {
    // The card can be null. In that case supplemental, sales and archiveCard are all passed as
    // null.
    val card = rememberArchiveCheckCard(selection.day, check.store, check.article, model)
    // The markers are built with the selected day as both the current day and the only day in the
    // set. Storeless is true only when the history has no store.
    HistoricalIlliquidsPosition(
        position = check.historyPosition(),
        palette = palette,
        organization = history.analytics.home.session.profile.organization,
        model = model,
        s = s,
        markers = ReportSalesMarkers(selection.day, setOf(selection.day)),
        storeless = history.store == null,
        supplemental = card?.product,
        sales = card?.sales,
        archiveCard = card,
    )
}

@Composable
private fun ReportDateRow(date: ReportHistoryDate, palette: TaskPalette, reportCount: @Composable (Int) -> String, onOpen: (ReportHistoryDate) -> Unit) {
    // Only the trailing arrow uses this tint: accent for complete dates, ink for the rest.
    val tint = if (date.complete) palette.accent else palette.ink
    // The clickable modifier covers the whole panel, so a tap anywhere calls onOpen with this
    // row's date.
    RecommendationPanel(
        modifier = Modifier.fillMaxWidth().clickable { onOpen(date) },
        shape = RoundedCornerShape(18.dp),
        containerColor = archiveElevatedFill(palette),
        borderColor = palette.group,
        padding = PaddingValues(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f gives the text column all the width the spacer and icon leave free.
            // Long headings and counts are cut to one line with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.25.dp)) {
                Text(
                    text = reportHeading(date.day),
                    color = palette.ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The caller's reportCount lambda supplies the wording for date.count.
                Text(
                    text = reportCount(date.count),
                    color = palette.ink,
                    fontSize = 15.sp,
                    fontFamily = storefrontFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        }
    }
}
