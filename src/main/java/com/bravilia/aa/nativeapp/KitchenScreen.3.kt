/*
 * Renders the date and period block of the kitchen screen from the Kitchen session state, with no
 * local state of its own. The shown day is compared with culinaryDay() to pick its tint. Taps on
 * the arrows and the label go to SessionViewModel, which owns the day and period. Tapping the
 * label opens the date picker modal with the current day and period.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the kitchen date panel: previous and next day icons around the current day label,
// which opens the date picker, followed by the period control.
@Composable
internal fun KitchenDatePeriod(
    kitchen: SessionScreen.Kitchen,
    colors: KitchenColors,
    model: SessionViewModel,
) {
    // Plain string equality, so both values must use the same hyphenated day format for today to
    // match.
    val isToday = kitchen.day == culinaryDay()
    // The chosen colour tints the glyph, the text and the chip background below, so any day other
    // than today stands out.
    val dateColor = if (isToday) colors.shipment else colors.warning
    Column(
        modifier = Modifier.fillMaxWidth().kitchenPanel(colors, colors.accent.copy(alpha = 0.06f))
            .padding(18.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passes -1 to the view model to move back one day; the screen redraws from the
            // updated session state.
            KitchenIcon('\uf3d2', stringResource(R.string.culinary_previous_day), colors.accent, { model.stepKitchenDay(-1) }, iconSize = 19)
            // The clip comes before clickable so the ripple follows the rounded shape, and the
            // padding comes after it so the padded area is also tappable; the 44dp minimum height
            // keeps the touch target usable.
            Row(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(role = Role.Button) { model.openKitchenPlanModal(kitchen.day, kitchen.period, KitchenPlanModal.DatePicker) }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 0.09 alpha gives a faint chip behind the label in the same colour as the
                // text.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(dateColor.copy(alpha = 0.09f))
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReportGlyph('\uf5b0', dateColor, 16)
                    Spacer(Modifier.width(5.dp))
                    // Shows the day as dd.MM.yyyy
                    Text(
                        kitchen.day.split('-').asReversed().joinToString("."),
                        color = dateColor,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 28.sp,
                        maxLines = 1,
                    )
                }
            }
            // Mirror of the previous-day icon, passing +1.
            KitchenIcon('\uf3d3', stringResource(R.string.culinary_next_day), colors.accent, { model.stepKitchenDay(1) }, iconSize = 19)
        }
        Spacer(Modifier.height(8.dp))
        // The period selector sits under the date row and shares the same state and view model.
        KitchenPeriodControl(kitchen, colors, model)
    }
}
