/*
 * Draws Compose cards and headings that show how many items per store have been checked out of a
 * total. Each card has a progress ring, a title, a ratio or custom details line, four filter
 * buttons and, for archives, a row of sales counters. One card function switches between a summary
 * look and a per-store look. It also chooses between side-by-side and stacked layouts from the
 * measured width and the font scale. Colours come from a shared palette through progressColor, and
 * every filter tap ends in the caller's onFilter with an IlliquidsFilter.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.res.stringResource
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws the section heading as a 4x18dp orange-to-deep-orange accent bar followed by the localized
 * title. The title colour follows the dark flag through titleColor, and ArchiveStoresHeading
 * reuses this row as its left half.
 */
@Composable
fun IlliquidsStoresHeading(dark: Boolean) {
    Row(
        modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(4.dp, 18.dp)
                .background(
                    Brush.verticalGradient(listOf(orange, deepOrange)),
                    RoundedCornerShape(2.dp)
                )
        )
        Text(
            stringResource(R.string.illiquids_stores_heading),
            color = titleColor(dark),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = storefrontFont,
            lineHeight = 18.sp,
            letterSpacing = (-0.3).sp
        )
    }
}

/**
 * Places the stores heading at the left and counter chips at the right edge via SpaceBetween. The
 * orange chip always shows the total as plain digits. The green chip is added only when complete
 * is above zero, so zero or negative counts leave a single chip.
 */
@Composable
fun ArchiveStoresHeading(
    dark: Boolean,
    total: Int,
    complete: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        IlliquidsStoresHeading(dark)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            NoSalesCountChip(total.toString(), 0xf8b5.toChar(), orange, dark)
            if (complete > 0) {
                NoSalesCountChip(
                    stringResource(R.string.no_sales_stores_ready, complete),
                    0xf5cc.toChar(),
                    green,
                    dark
                )
            }
        }
    }
}

/**
 * Renders one card in two looks chosen by storeCount: a summary card when it is non-null, a
 * per-store card otherwise. archiveSummary, archiveDate and salesImpact further change the title
 * weight, the text under the title and the action area. The card is clickable only when onOpen is
 * given, and enabled gates both that click and every filter button.
 */
@Composable
fun ReportStoreOverviewCard(
    title: String,
    stats: ReportStoreStats,
    dark: Boolean,
    enabled: Boolean,
    onFilter: (IlliquidsFilter) -> Unit,
    modifier: Modifier = Modifier,
    storeCount: Pair<Int, Int>? = null,
    ownStore: Boolean = false,
    storeDetails: (@Composable () -> Unit)? = null,
    ownStoreDetails: (@Composable () -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
    archiveSummary: Boolean = false,
    salesImpact: ArchiveStoreSalesImpact? = null,
    archiveDate: String? = null
) {
    // Summary mode depends only on whether storeCount is passed; archiveSummary does not switch it
    // on by itself.
    val summary = storeCount != null
    // Green at ratio 1 or above, otherwise interpolated through progressColors; this colour drives
    // shadows, edges and the own-store label.
    val glow = progressColor(stats.ratio)
    val shape = RoundedCornerShape(if (summary) 20.dp else 16.dp)
    // Own stores use a fixed blue edge instead of the progress colour, so their border and label
    // stay blue at any ratio.
    val edge = if (ownStore) Color(0xff3054c5) else glow
    // summary-карточки получают градиентную рамку, обычные — полупрозрачную в цвет прогресса.
    val strip = if (summary) {
        Brush.linearGradient(if (stats.complete) listOf(green, Color(0xff34d399)) else listOf(orange, deepOrange))
    } else {
        Brush.linearGradient(listOf(edge.copy(alpha = .35f), edge.copy(alpha = .35f)))
    }
    val panel = if (dark) Color(0xff1c1c1e) else Color.White
    val secondary = if (dark) Color(0xffaeaeb2) else Color(0x993c3c43)
    // Checked-of-total phrase, used below as the accessibility description for the date or ratio
    // text.
    val checkedText = stringResource(R.string.illiquids_checked_count, stats.checked, stats.total)
    // A summary card that is not complete casts an orange glow; complete summaries and all
    // per-store cards use the progress colour.
    val shadowColor = if (summary && !stats.complete) orange else glow

    // Shadows come before clip so they draw outside the rounded shape; the clip then confines the
    // backgrounds, the frame and the click indication to it.
    Box(
        modifier
            .fillMaxWidth()
            .then(
                if (!summary) Modifier.dropShadow(
                    shape,
                    Shadow(
                        radius = 10.dp,
                        color = Color.Black.copy(alpha = if (dark) .32f else .04f),
                        offset = DpOffset(0.dp, 2.dp)
                    )
                ) else Modifier
            )
            .dropShadow(
                shape,
                Shadow(
                    radius = if (summary) 16.dp else 14.dp,
                    color = shadowColor.copy(alpha = if (summary) if (dark) .28f else .22f else if (dark) .14f else .10f),
                    offset = DpOffset(0.dp, 4.dp)
                )
            )
            .clip(shape)
            .then(
                if (summary) Modifier
                    .background(strip)
                    .drawWithCache {
                        // The frame is 1.5dp wide. The inner radius of 18.5dp is the outer 20dp
                        // summary radius minus that width, so the inner corners follow the outer
                        // ones.
                        val w = 1.5.dp.toPx()
                        val radius = 18.5.dp.toPx()
                        val top = Offset(w, w)
                        // The inner rectangle runs from (w, w) to (width - w, height - w). For a
                        // 300x120px card with w = 3px it is 294x114px, leaving 3px of the gradient
                        // strip visible on each side.
                        val bottom = Offset(size.width - w, size.height - w)
                        val side = Size(bottom.x - top.x, bottom.y - top.y)
                        // Внутренняя панель поверх градиента оставляет по краю рамку 1.5dp;
                        // в светлой теме панель залита диагональным градиентом.
                        val border = if (dark) SolidColor(panel) else Brush.linearGradient(
                            listOf(
                                panel,
                                Color(0xfffff7ed).copy(alpha = .85f)
                            ),
                            start = top,
                            end = bottom
                        )
                        // This draws after the strip background and beneath the card content;
                        // drawWithCache keeps the brush and geometry until the card size changes.
                        onDrawBehind {
                            drawRoundRect(
                                brush = border,
                                topLeft = top,
                                size = side,
                                cornerRadius = CornerRadius(radius)
                            )
                        }
                    } else Modifier.background(panel)
            )
            .then(
                if (!summary && (ownStore || stats.complete)) Modifier.border(
                    1.5.dp,
                    strip,
                    shape
                ) else Modifier
            )
            .then(
                if (onOpen != null) Modifier.clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onOpen
                ) else Modifier
            )
    ) {
        // Summary insets are 1.5dp larger than the per-store start inset, matching the frame
        // width. maxWidth inside is the width left after this padding, and the layout decisions
        // below compare against it.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = if (summary) 15.5.dp else 14.dp,
                    top = if (summary) 15.5.dp else 8.dp,
                    end = if (summary) 15.5.dp else 12.dp,
                    bottom = if (summary) 13.5.dp else 8.dp
                )
        ) {
            // A font scale below 1 is treated as 1, so buttons and thresholds grow with larger
            // text but never shrink.
            val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
            // Each of the four action buttons is 38dp times the font scale, capped so that four
            // buttons plus 9dp of gaps fit in maxWidth. Example: scale 1.3 with maxWidth 300dp
            // gives 49.4dp, below the cap of 72.75dp.
            val actionWidth = (38 * scale).dp.coerceAtMost((maxWidth - 9.dp) / 4)
            // Four buttons plus the three 3dp gaps of IlliquidsStoreActions; at scale 1 this is 4
            // × 38 + 9 = 161dp. The sales indicators take the same width, so both rows line up.
            val actionsWidth = actionWidth * 4 + 9.dp
            @Composable
            fun Details(modifier: Modifier) {
                Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    IlliquidsStoreProgress(stats, dark, secondary, storefrontFont)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Serves both as the title's line height and as the height limit in
                        // archive summaries.
                        val spaceTitleHeight = 24.15.sp
                        // Высота заголовка ограничивается высотой строки, текст прижимается к её низу.
                        val headlineAligned = if (archiveSummary) {
                            Modifier.layout { m, c ->
                                val p = m.measure(c)
                                // The height is the smaller of the line height in pixels and the
                                // measured height. Placing at y = h - p.height, zero or negative,
                                // keeps the text bottom on the layout's bottom edge, so any extra
                                // height lies above the reported bounds. Example: 24.15sp at
                                // density 2 and font scale 1 is 48px, so a measured 56px gives h =
                                // 48 and y = -8.
                                val h = min(spaceTitleHeight.toPx().roundToInt(), p.height)
                                layout(p.width, h) {
                                    p.placeRelative(0, h - p.height)
                                }
                            }
                        } else {
                            Modifier
                        }
                        // The title is one line with ellipsis. Its weight is ExtraBold for archive
                        // summaries, Normal for other summaries and SemiBold for per-store cards.
                        Text(title, modifier = headlineAligned, color = titleColor(dark), fontSize = 23.sp, lineHeight = spaceTitleHeight, letterSpacing = (-0.4).sp, fontWeight = if (archiveSummary) FontWeight.ExtraBold else if (summary) FontWeight.Normal else FontWeight.SemiBold, fontFamily = storefrontFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A given date replaces the default ratio line, and screen readers hear
                        // the checked count instead of the date text.
                        if (archiveDate != null) {
                            Text(
                                archiveDate,
                                Modifier
                                    .padding(top = 2.dp)
                                    .semantics(mergeDescendants = false) { contentDescription = checkedText },
                                color = secondary,
                                fontSize = 14.sp,
                                lineHeight = 17.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = storefrontFont,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // If both are given, storeDetails is shown under the date. The default
                        // ratio line appears only when neither storeDetails nor archiveDate is
                        // supplied.
                        if (storeDetails != null) {
                            storeDetails()
                        } else if (archiveDate == null) {
                            // Per-store cards format checked and total. Summaries put storeCount's
                            // first and second values ahead of them.
                            val ratio = if (storeCount == null) stringResource(
                                R.string.illiquids_store_ratio,
                                stats.checked,
                                stats.total
                            ) else stringResource(
                                R.string.illiquids_summary_ratio,
                                storeCount.first,
                                storeCount.second,
                                stats.checked,
                                stats.total
                            )
                            // Summary lines use 17sp text with a tighter line height. Archive
                            // summaries also centre the text in its line and trim the extra space
                            // above the first line and below the last.
                            Text(
                                ratio,
                                Modifier
                                    .padding(top = if (summary) 1.dp else 4.dp)
                                    .semantics(mergeDescendants = false) { contentDescription = checkedText },
                                color = secondary,
                                fontSize = if (summary) 17.sp else 16.sp,
                                lineHeight = when {
                                    archiveSummary -> 20.4.sp
                                    summary -> 17.5.sp
                                    else -> 19.sp
                                },
                                fontWeight = if (archiveSummary) FontWeight.Medium else FontWeight.Normal,
                                fontFamily = storefrontFont,
                                style = if (archiveSummary) LocalTextStyle.current.copy(
                                    lineHeightStyle = LineHeightStyle(
                                        alignment = LineHeightStyle.Alignment.Center,
                                        trim = LineHeightStyle.Trim.Both,
                                        mode = LineHeightStyle.Mode.Fixed
                                    )
                                ) else LocalTextStyle.current
                            )
                        }

                        // A caller-supplied ownStoreDetails replaces the default label, which is
                        // tinted with the blue edge colour.
                        if (ownStore) {
                            if (ownStoreDetails != null) {
                                ownStoreDetails()
                            } else {
                                Text(
                                    stringResource(R.string.illiquids_own_store),
                                    Modifier.padding(top = 4.dp),
                                    color = edge,
                                    fontSize = 12.sp,
                                    lineHeight = 14.sp,
                                    fontFamily = storefrontFont
                                )
                            }
                        }
                    }
                }
            }
            @Composable
            fun Actions() {
                if (salesImpact == null) {
                    IlliquidsStoreActions(
                        stats,
                        dark,
                        enabled,
                        actionWidth,
                        onFilter,
                        storefrontFont
                    )
                } else {
                    Column(Modifier.width(actionsWidth)) {
                        IlliquidsStoreActions(
                            stats,
                            dark,
                            enabled,
                            actionWidth,
                            onFilter,
                            storefrontFont
                        )
                        ArchiveStoreSalesIndicators(
                            salesImpact,
                            dark,
                            actionsWidth
                        )
                    }
                }
            }
            // Wraps when the width cannot hold the 56dp ring and its 6dp gap, a further 64dp times
            // the font scale, the 6dp gap before the actions, and the actions themselves. At scale
            // 1 the threshold is 62 + 64 + 6 + 161 = 293dp. When actionWidth is capped, the
            // actions alone fill maxWidth, so the card always wraps.
            val wrapActions = maxWidth < 62.dp + (64 * scale).dp + 6.dp + actionsWidth
            if (wrapActions) {
                // Если кнопкам действий не хватает места рядом с текстом, они переносятся под него.
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Details(Modifier.fillMaxWidth())
                    // Stacked actions align to the card's end edge.
                    Box(
                        Modifier.align(Alignment.End)
                    ) {
                        Actions()
                    }
                }
            } else {
                // Side by side, the details take whatever width the fixed-size actions leave.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Details(Modifier.weight(1f))
                    Actions()
                }
            }
        }

    }
}

/**
 * Shows the four counts from impact across the given width, each as a 17dp icon with its number.
 * It measures the numbers first to choose between inline icon-and-count pairs and icon-over-count
 * columns, then colours each counter by its value and its label.
 */
@Composable
private fun ArchiveStoreSalesIndicators(
    impact: ArchiveStoreSalesImpact,
    dark: Boolean,
    width: Dp
) {
    val style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each entry pairs a label resource, an icon character and a count. The '₽' entry is only a
    // marker: that icon is drawn below from a different font rather than through ReportGlyph.
    val indicators = listOf(
        Triple(R.string.archive_sales_sold, '₽', impact.sold),
        Triple(R.string.archive_sales_correct, '\uf424', impact.correct),
        Triple(R.string.archive_sales_problem, '\uf8a0', impact.problem),
        Triple(R.string.archive_sales_absent, '\uf3f7', impact.absent)
    )
    // Если числа со значками не помещаются в заданную ширину, показатели складываются в колонки.
    val required = indicators.sumOf {
        // The estimate adds the pixel width of each count to 21dp per indicator (the 17dp icon
        // plus the 4dp inline gap) and 12dp more. Example at density 1: counts measuring 10, 20,
        // 10 and 30px give 70 + 96 = 166px.
        measurer.measure(text = it.third.toString(), style = style).size.width
    } + with(density) { (21.dp * indicators.size + 12.dp).roundToPx() }
    // The comparison is in whole pixels and only a strictly larger estimate switches to columns,
    // so 166px against a 161px width goes compact.
    val compact = required > with(density) { width.roundToPx() }
    val zero = if (dark) Color(0xff9494a8) else Color(0xff7a7a92)
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        indicators.forEach { (label, icon, count) ->
            val color = when {
                count == 0 -> zero
                label == R.string.archive_sales_sold || label == R.string.archive_sales_correct -> green
                else -> Color(0xffff9500)
            }
            // A single phrase is built per counter. clearAndSetSemantics below replaces the icon
            // and number semantics with it, so each counter is read as one item.
            val accessibilityLabel = stringResource(
                R.string.no_sales_filter_count,
                stringResource(label),
                count
            )
            val content = @Composable {
                Box(
                    Modifier.size(17.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The code point is above 0xFFFF, so Character.toChars returns a surrogate
                    // pair that a single Char icon could not hold. Converting 17dp to sp cancels
                    // the user's font scale, keeping this icon the same size as the others.
                    if (icon == '₽') {
                        // Значок рубля берётся из шрифта иконок отчёта.
                        Text(
                            String(
                                Character.toChars(0xF04E0)
                            ),
                            color = color,
                            fontFamily = materialReportIcons,
                            fontSize = with(density) { 17.dp.toSp() },
                            lineHeight = with(density) { 17.dp.toSp() },
                            letterSpacing = 0.sp,
                            maxLines = 1
                        )
                    } else {
                        ReportGlyph(icon, color, 17, Modifier, false)
                    }
                    // The bar is as wide as the 17dp icon box and is rotated about its own centre;
                    // the box centres it over the icon.
                    if (label == R.string.archive_sales_absent) {
                        // Диагональное перечёркивание значка отсутствующих.
                        Box(
                            Modifier
                                .rotate(-41.25f)
                                .size(17.dp, 1.8.dp)
                                .background(color)
                        )
                    }
                }
            }
            val value = @Composable {
                Text(count.toString(), color = color, maxLines = 1, style = style)
            }
            // Compact mode stacks the icon over its count; otherwise the two sit in a row 4dp
            // apart. In both cases SpaceBetween spreads the four counters across the full width.
            if (compact) Column(
                Modifier.clearAndSetSemantics { contentDescription = accessibilityLabel },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                content()
                value()
            } else Row(
                Modifier.clearAndSetSemantics { contentDescription = accessibilityLabel },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                content()
                value()
            }
        }
    }
}

/**
 * Draws a 56dp circular badge: a faint track ring, a progress arc sweeping clockwise from the top,
 * and the rounded percentage above the total in the middle. The fill is green-tinted when
 * stats.complete is set, while the ring colour comes from progressColor.
 */
@Composable
private fun IlliquidsStoreProgress(stats: ReportStoreStats, dark: Boolean, secondary: Color, family: FontFamily) {
    val ring = progressColor(stats.ratio)
    Box(
        Modifier
            .size(56.dp)
            .background(
                if (stats.complete) green.copy(alpha = if (dark) .24f else .20f) else if (dark) Color(0xff2c2c2e) else Color(0xfff2f2f7),
                CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The stroke is centred on its path, so the circle is shrunk by one stroke width and
            // offset by half of it, keeping the outer edge inside the canvas. For a 56dp canvas
            // and a 3.5dp stroke the path diameter is 52.5dp.
            val w = 3.5.dp.toPx()
            val side = Size(size.width - w, size.height - w)
            val origin = Offset(w / 2, w / 2)
            val stroke = Stroke(w, cap = StrokeCap.Round)
            // The full-circle track is drawn first at low alpha so the arc paints over it.
            drawCircle(ring.copy(alpha = if (dark) .14f else .12f), radius = side.width / 2, style = stroke)
            // No arc is drawn at zero progress. Rotating -90° about the centre moves angle 0 from
            // three o'clock to the top, so a ratio of 0.25 sweeps a quarter turn from twelve to
            // three.
            if (stats.ratio > 0f) withTransform({ rotate(-90f) }) {
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(
                            ring,
                            ring.copy(alpha = .7f),
                            ring
                        )
                    ),
                    startAngle = 0f,
                    sweepAngle = 360f * stats.ratio,
                    useCenter = false,
                    topLeft = origin,
                    size = side,
                    style = stroke
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The percentage is rounded to the nearest whole number, so 0.666 shows 67%. The text
            // takes its green tones only when stats.complete is set.
            Text(
                "${(stats.ratio * 100).roundToInt()}%",
                color = if (stats.complete) if (dark) Color(0xffdcfce7) else Color(0xff166534) else if (dark) Color(0xffb8b8c6) else Color(0xff3d3d4a),
                fontSize = 13.sp,
                lineHeight = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = family,
                letterSpacing = (-0.2).sp,
                maxLines = 1
            )
            Text(
                stats.total.toString(),
                color = secondary,
                fontSize = 13.sp,
                lineHeight = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = family,
                maxLines = 1
            )
        }
    }
}

/**
 * Lays out four fixed-size buttons with 3dp gaps: the mixed, printing and absent filters, then the
 * photo filter button. The 3dp gap is the one counted in the card's actionsWidth.
 */
@Composable
private fun IlliquidsStoreActions(
    stats: ReportStoreStats,
    dark: Boolean,
    enabled: Boolean,
    side: Dp,
    onFilter: (IlliquidsFilter) -> Unit,
    family: FontFamily
) {
    val neutral = if (dark) Color(0xff9494a8) else Color(0xff7a7a92)
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top
    ) {
        IlliquidsStoreAction(
            IlliquidsFilter.Mixed,
            stats.mixed,
            '\uf424',
            neutral,
            dark,
            side,
            enabled,
            onFilter,
            family
        )
        IlliquidsStoreAction(
            IlliquidsFilter.Printing,
            stats.printing,
            '\uf48c',
            neutral,
            dark,
            side,
            enabled,
            onFilter,
            family
        )
        // The absent button turns orange only when there are absent items; otherwise all three
        // filters share the neutral colour.
        IlliquidsStoreAction(
            IlliquidsFilter.Absent,
            stats.absent,
            '\uf3f7',
            if (stats.absent > 0) Color(0xffff9500) else neutral,
            dark,
            side,
            enabled,
            onFilter,
            family
        )
        // The photo button reports a NoSalesFilter: WithPhoto maps to the same-named
        // IlliquidsFilter, and any other selection maps to WithoutPhoto.
        ReportPhotoFilterButton(
            stats.withPhoto,
            stats.withoutPhoto,
            side,
            enabled
        ) { selected ->
            onFilter(
                if (selected == NoSalesFilter.WithPhoto) IlliquidsFilter.WithPhoto
                else IlliquidsFilter.WithoutPhoto
            )
        }
    }
}

/**
 * One filter button: an icon, struck through for Absent, above the count, both in the given
 * colour. The accessibility label combines the filter's label resource with the count, and a tap
 * forwards this filter to onFilter.
 */
@Composable
private fun IlliquidsStoreAction(
    filter: IlliquidsFilter,
    count: Int,
    icon: Char,
    color: Color,
    dark: Boolean,
    size: Dp,
    enabled: Boolean,
    onFilter: (IlliquidsFilter) -> Unit,
    family: FontFamily
) {
    IlliquidsActionCell(
        size,
        color,
        dark,
        enabled,
        label = stringResource(R.string.no_sales_filter_count, stringResource(filter.label), count),
        onClick = { onFilter(filter) }
    ) {
        Box(contentAlignment = Alignment.Center) {
            ReportGlyph(icon, color, 20)
            // Диагональное перечёркивание значка отсутствующих.
            if (filter == IlliquidsFilter.Absent) {
                Box(
                    Modifier
                        .rotate(-41.25f)
                        .size(22.dp, 1.8.dp)
                        .background(color)
                )
            }
        }
        IlliquidsActionCount(count, color, family)
    }
}

/**
 * A square tappable cell of the given size, with a 6dp-rounded gradient fill and an outline both
 * derived from color; content is centred in a column. Clip comes before the background and
 * clickable so the fill and the press indication follow the rounded corners.
 */
@Composable
private fun IlliquidsActionCell(
    size: Dp,
    color: Color,
    dark: Boolean,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(6.dp)
    Column(
        Modifier
            .size(size)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        color.copy(alpha = if (dark) .16f else .10f),
                        color.copy(alpha = if (dark) .08f else .05f)
                    )
                )
            )
            .border(1.dp, color.copy(alpha = if (dark) .28f else .20f), shape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .semantics(mergeDescendants = false) { contentDescription = label },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

/**
 * The line height equals the font size, which keeps the count tight under the icon inside the
 * fixed-size cell.
 */
@Composable
private fun IlliquidsActionCount(count: Int, color: Color, family: FontFamily) =
    Text(
        count.toString(),
        color = color,
        fontSize = 16.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family,
        maxLines = 1
    )

/**
 * Accent colours shared by the headings, cards, progress scale and counters.
 */
private val orange = Color(0xfff97316)
private val deepOrange = Color(0xffea580c)
private val green = Color(0xff34c759)

private fun titleColor(dark: Boolean) =
    if (dark) Color(0xfff2f2f7) else Color.Black

/**
 * Ratio 1 or more gives green. Below that, the ratio is spread over the five gaps between the six
 * progressColors entries and blended within its gap. Example: 0.5 gives scale 2.5 and index 2,
 * halfway between the third and fourth entries; 0.99 gives index 4 and a 95% blend toward the
 * last. Ratios from 0 up to 1 keep index + 1 within the list.
 */
private fun progressColor(ratio: Float): Color {
    if (ratio >= 1f) return green
    // Цвет плавно интерполируется между соседними точками шкалы.
    val scale = ratio * (progressColors.lastIndex)
    val index = scale.toInt()
    return lerp(progressColors[index], progressColors[index + 1], scale - index)
}

/**
 * Six points, from index 0 at no progress to index 5 near completion. The list's size sets the
 * step used in progressColor.
 */
private val progressColors = listOf(
    Color(0xffef4444),
    orange,
    Color(0xfffbbf24),
    Color(0xff34d399),
    Color(0xff22c55e),
    Color(0xff10b981)
)
