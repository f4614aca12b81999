/*
 * Draws the kitchen part of the home screen. It shows a right-aligned column of time chips, one
 * per KitchenPeriod entry. Each chip's colours, weight and spoken label show whether that period's
 * shipment lock is missing, present but not locked, or locked at the state's check time. It also
 * draws a round bell whose description carries a pending count. A 24-hour clock pattern and an
 * org_code check for JSON summaries sit alongside.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlin.text.Regex
import org.json.JSONObject

/**
 * Matches 24-hour times from 00:00 to 23:59, such as "09:30" or "23:59", but not "24:00" or
 * "9:30"; there are no anchors, so find() also hits a time inside a longer string.
 */
internal val kitchenClockTime = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")

/**
 * Passes when org_code yields null or equals organization; only a present, different code throws.
 */
internal fun JSONObject.verifyKitchenHomeScope(organization: String) {
    val returned = culinaryText("org_code")
    if (returned != null && returned != organization) {
        throw IOException("Kitchen summary belongs to another organization")
    }
}

@Composable
internal fun KitchenHomeTimes(
    state: KitchenHomeState,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        KitchenPeriod.entries.forEach { period ->
            val rule = state.shipments?.periods?.get(period)
            // Falls back to the period's default hour when shipments, the periods map or this
            // period's entry is missing; such a chip also has no lock.
            val time = rule?.time ?: period.hour
            // checkedAt is in seconds, lockedAt expects milliseconds
            val locked = rule?.lock?.lockedAt(state.checkedAt * 1000) == true
            // A missing lock is checked first, so locked only matters when a lock exists; every
            // string is formatted with time.
            val status = stringResource(
                when {
                    rule?.lock == null -> R.string.home_kitchen_not_calculated
                    locked -> R.string.home_kitchen_locked
                    else -> R.string.home_kitchen_calculated
                },
                time,
            )
            // The grey accent for an unset lock is the same in light and dark themes.
            val accent = when {
                rule?.lock == null -> Color(0xFF475566)
                locked -> Color(if (dark) 0xFF8BC8FF else 0xFF175C9E)
                else -> Color(if (dark) 0xFF89DEA9 else 0xFF196A43)
            }
            // A set lock gets an 18% accent tint flattened onto black or white, which keeps the
            // fill opaque, plus a 48% accent border. clearAndSetSemantics replaces the Text's
            // semantics, so a screen reader speaks status instead of the bare time.
            Box(
                modifier = Modifier
                    .size(width = 48.dp, height = 22.dp)
                    .background(
                        if (rule?.lock == null) Color(0xFFEDF0F3)
                        else accent.copy(alpha = 0.18f)
                            .compositeOver(if (dark) Color.Black else Color.White),
                        RoundedCornerShape(6.dp),
                    )
                    .then(
                        if (rule?.lock == null) Modifier
                        else Modifier.border(1.dp, accent.copy(alpha = 0.48f), RoundedCornerShape(6.dp))
                    )
                    .clearAndSetSemantics { contentDescription = status },
                contentAlignment = Alignment.Center,
            ) {
                // Shrinks from 12sp toward 6sp in 0.25sp steps, keeping the time on one line
                // inside the 48×22dp chip.
                Text(
                    time,
                    color = accent,
                    fontFamily = storefrontFont,
                    fontSize = 12.sp,
                    fontWeight = if (rule?.lock == null) FontWeight.Normal else FontWeight.Medium,
                    lineHeight = 1.14.em,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 6.sp,
                        maxFontSize = 12.sp,
                        stepSize = 0.25.sp,
                    ),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

@Composable
internal fun KitchenHomeBell(
    pending: Int,
    modifier: Modifier = Modifier,
) {
    val label = stringResource(R.string.home_kitchen_pending, pending)
    // Cleared semantics make label the only spoken text; the glyph is not read.
    Box(
        modifier = modifier
            .size(29.dp)
            .background(Color(0xFFFFD0A1), CircleShape)
            .clearAndSetSemantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph('\uf3e2', Color(0xFF853707), size = 15)
    }
}
