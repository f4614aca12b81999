package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Date bar composable, which lets the user pick a preorder date and refresh the list.
@Composable
private fun PreorderDateBar(
    view: CulinaryPreorderView,
    colors: PreorderColors,
    today: String,
    model: SessionViewModel,
) {
    // Keyed on view.day, so the sheet resets to closed whenever the shown day changes, and the
    // open flag survives configuration changes.
    var calendarOpen by rememberSaveable(view.day) { mutableStateOf(false) }
    val datePillColor = colors.date(view.day, today)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(colors.surface)
                .clickable(role = Role.Button) { calendarOpen = true }
                .padding(horizontal = 13.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uf5b0', datePillColor, size = 19)
            Spacer(Modifier.width(9.dp))
            // The ISO-style day is shown reversed with dots, so "YYYY-MM-DD" becomes "DD.MM.YYYY".
            // A value without dashes is shown unchanged.
            PreorderText(
                text = view.day.split("-").asReversed().joinToString("."),
                color = datePillColor,
                size = 17,
                lineHeight = 20,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(7.dp))
            ReportGlyph('\uf5d5', colors.secondary, size = 14)
        }

        // The string is read here because the semantics block is not composable and cannot call
        // stringResource.
        val refreshDescription = stringResource(R.string.culinary_preorders_refresh)
        // Clicks are disabled while loading, so a refresh cannot be started again until the
        // current one finishes.
        Box(
            modifier = Modifier
                .size(47.dp)
                .semantics { contentDescription = refreshDescription }
                .clickable(enabled = !view.loading, role = Role.Button) { model.refreshCulinaryPreorders() },
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the refresh icon at the same 23 dp, so the button does not
            // change size.
            if (view.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(23.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
            } else {
                ReportGlyph('\uf49a', colors.accent, size = 23)
            }
        }
    }

    // Both dismissing the sheet and choosing a date clear the flag, so the sheet never stays open
    // after either callback.
    if (calendarOpen) {
        CulinaryDateSheet(
            selectedDay = view.day,
            background = colors.surface,
            foreground = colors.title,
            accent = colors.calendarAccent,
            titleRes = R.string.culinary_date_choose,
            doneText = R.string.cancel,
            close = { calendarOpen = false },
            select = { selected ->
                calendarOpen = false
                model.loadCulinaryPreorders(day = selected, open = true, force = true)
            },
        )
    }
}
