/*
 * Renders a summary card of check counts for several stores, with one chip per control.
 * CulinarySummary first adds up each store's total and mean rules and merges each control's counts
 * across stores. It colours the whole card from the mandatory controls' progress. A non-null
 * onOpen switches the card into a compact, clickable tile that shows the title and drops each
 * chip's time line. Both the card and every chip take their colours from colors, which maps a
 * progress value to an accent and a background pair.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CulinarySummary(
    title: String,
    stores: List<CulinaryStore>,
    controls: List<CulinaryControl>,
    dark: Boolean,
    modifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = null,
) {
    // Summed as Long, so many stores' Int totals add without overflow; this one total is the
    // denominator for every control.
    val total = stores.sumOf { it.total.toLong() }
    val meanRules = stores.sumOf { it.meanRules }
    // Each store without an entry for the control's slot is skipped, and the fold starts from
    // all-zero counts, so a control no store reports still gets a zero entry for getValue below.
    val countsByControl = controls.associateWith { control ->
        stores.mapNotNull { it.counts[control.slot] }.fold(CulinaryCounts(0, 0, 0, 0)) { acc, value -> acc + value }
    }
    val mandatory = controls.filter { it.slot.stockRequired }
    // maxOf throws on an empty list, so at least one control must have stockRequired. The card's
    // state is the highest progress among mandatory controls under CulinaryProgress's own
    // ordering.
    val mandatoryProgress = mandatory.maxOf { control -> control.progress(total, countsByControl.getValue(control)) }
    val accent = colors(mandatoryProgress, dark).first
    val tile = onOpen != null
    val shape = RoundedCornerShape(if (tile) 22.dp else 20.dp)
    val hairline = 0.7.dp
    val surface = if (dark) Color(0xFF2C2C2E) else Color.White
    val tint = if (tile) .12f else if (dark) .10f else .05f
    // With 2 mandatory controls and a total of 10, the denominator is 20 and the numerator adds
    // both controls' checked counts.
    val mandatorySummary = stringResource(
        R.string.culinary_mandatory_summary,
        title,
        mandatory.sumOf { countsByControl.getValue(it).checked },
        mandatory.size * total,
    )
    // The description is always set, but the click and button role exist only in tile mode.
    val tapSemantics = Modifier.semantics { contentDescription = mandatorySummary }.let { base ->
        if (onOpen != null) base.clickable(role = Role.Button, onClick = onOpen) else base
    }
    // The border is drawn inside the clip, so the padding adds the hairline width in tile mode to
    // keep content clear of it.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (tile) 3.dp else 4.dp,
                shape = shape,
                ambientColor = accent,
                spotColor = accent,
            )
            .clip(shape)
            .background(accent.copy(alpha = tint).compositeOver(surface))
            .border(
                width = if (tile) hairline else 1.5.dp,
                color = accent.copy(alpha = if (tile) .50f else .46f),
                shape = shape,
            )
            .then(tapSemantics)
            .padding(
                start = if (tile) 16.dp + hairline else 15.5.dp,
                top = if (tile) 5.dp + hairline else 15.5.dp,
                end = if (tile) 16.dp + hairline else 15.5.dp,
                bottom = if (tile) 5.dp + hairline else 13.5.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Outside tile mode the row appears only when there are mean rules. The empty weighted Box
        // then pushes them to the end.
        if (tile || meanRules > 0) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (tile) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        color = if (dark) Color(0xFFF2F2F7) else Color.Black,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 23.1.sp,
                        maxLines = 1,
                    )
                } else Box(Modifier.weight(1f))
                if (meanRules > 0) CulinaryMeanRules(meanRules, dark)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every chip gets weight 1f, so the controls split the row width equally whatever
            // their text.
            controls.forEach { control ->
                val counts = countsByControl.getValue(control)
                CulinarySummaryChip(control, counts, total, dark, tile, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun CulinarySummaryChip(
    control: CulinaryControl,
    counts: CulinaryCounts,
    total: Long,
    dark: Boolean,
    tile: Boolean,
    modifier: Modifier,
) {
    // Each chip is coloured from its own control's progress, independent of the card's mandatory
    // accent.
    val (accent, bg) = colors(control.progress(total, counts), dark)
    val missing = if (dark) Color(0xFFFFB9B2) else Color(0xFF842520)
    val positiveZero = if (dark) Color(0xFFFF938D) else Color(0xFFBA171F)
    val shape = RoundedCornerShape(8.dp)
    val hairline = 1.dp
    val timeSize = if (control.slot.stockRequired) 17.sp else 16.sp
    val countLabel = stringResource(R.string.culinary_checked, counts.checked, total)
    val countText = buildAnnotatedString {
        append(countLabel)
        // The zero count is appended after a slash only when positive, as bold red glowing text; 3
        // zeros render as the checked label followed by "/3".
        if (counts.zero > 0) {
            append("/")
            withStyle(
                SpanStyle(
                    color = positiveZero,
                    fontWeight = FontWeight.ExtraBold,
                    shadow = Shadow(
                        color = positiveZero.copy(alpha = if (dark) .75f else .55f),
                        blurRadius = 5f,
                    ),
                ),
            ) { append(counts.zero.toString()) }
        }
    }
    Column(
        modifier
            .clip(shape)
            .background(bg)
            .border(hairline, accent.copy(alpha = .30f), shape)
            .padding(horizontal = 2.dp + hairline, vertical = (if (tile) 1.5.dp else 7.dp) + hairline),
        verticalArrangement = if (tile) Arrangement.spacedBy(0.dp) else Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The time line is shown only outside tile mode. It shrinks in steps from 17sp for
        // mandatory or 16sp otherwise down to 7sp to stay on one line.
        if (!tile) {
            BasicText(
                text = control.time,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 7.sp, maxFontSize = timeSize),
                style = TextStyle(color = accent, fontWeight = FontWeight.Bold),
            )
        }
        // The same step-based shrinking keeps the combined count text, zero suffix included, on
        // one line.
        BasicText(
            text = countText,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 7.sp, maxFontSize = 15.sp),
            style = TextStyle(
                color = accent,
                fontWeight = FontWeight.SemiBold,
                lineHeight = if (tile) 16.5.sp else 18.sp,
            ),
        )
        // The padlock row appears only when some photos are missing. Its description gives the
        // count for accessibility.
        if (counts.missingPhoto > 0) {
            val padlockLabel = stringResource(R.string.culinary_missing_photo, counts.missingPhoto)
            Row(
                Modifier.semantics(mergeDescendants = false) { contentDescription = padlockLabel },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph is 13 in tile mode and 15 otherwise.
                ReportGlyph('\uf3f5', missing, if (tile) 13 else 15)
                BasicText(
                    text = counts.missingPhoto.toString(),
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(minFontSize = 7.sp, maxFontSize = 13.sp),
                    style = TextStyle(color = missing),
                )
            }
        }
    }
}

/**
 * The first colour is the foreground accent for text, borders and shadows, and the second is the
 * chip background. Because this when is an expression, any new progress value needs its own branch
 * here before the code compiles.
 */
private fun colors(progress: CulinaryProgress, dark: Boolean): Pair<Color, Color> = when (progress) {
    CulinaryProgress.Waiting -> if (dark) Color(0xFFD0D8E1) to Color(0xFF343E49)
    else Color(0xFF3D4A57) to Color(0xFFE8EDF2)
    CulinaryProgress.Empty -> if (dark) Color(0xFFFFB9B2) to Color(0xFF4B2928)
    else Color(0xFF842520) to Color(0xFFF8DDDA)
    CulinaryProgress.Complete -> if (dark) Color(0xFFA2EDBF) to Color(0xFF1B3D2C)
    else Color(0xFF124C32) to Color(0xFFCDECD9)
}
