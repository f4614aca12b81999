/*
 * Builds a header row for report screens, with a back button at the start, a centered title area,
 * and optional queue, extra and home buttons at the end. NoSalesReportHeader resolves its
 * theme-dependent colors once and passes them to HeaderAction. HeaderAction draws a rounded,
 * shadowed gradient tile with a glyph from ReportGlyph and, when pending is positive, a capped
 * count badge. The title area shows either a caller-supplied search composable or the optional
 * glyph, title and count text. The legend controller read from LocalArtLegend is attached to the
 * row and to the back, queue and home buttons. reportPositionsLabel formats a count by letting
 * russianCountForm pick one of three string resources.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.core.graphics.ColorUtils

/**
 * The same count both selects the resource through russianCountForm and is passed as that
 * resource's format argument.
 */
@Composable
fun reportPositionsLabel(count: Int): String = stringResource(
    count.russianCountForm(
        R.string.report_position_one,
        R.string.report_positions_few,
        R.string.no_sales_position_count,
    ),
    count,
)

@Composable
fun NoSalesReportHeader(
    title: String,
    symbol: Char?,
    count: String?,
    back: () -> Unit,
    home: (() -> Unit)?,
    queue: (() -> Unit)? = null,
    pending: Int = 0,
    conflict: Boolean = false,
    offline: Boolean = false,
    actionColor: Color? = null,
    font: FontFamily? = null,
    search: (@Composable () -> Unit)? = null,
    extraAction: (@Composable () -> Unit)? = null,
    titleWeight: FontWeight? = FontWeight.ExtraBold,
    subtitleWeight: FontWeight? = FontWeight.Medium,
    subtitleColor: Color? = null,
    subtitleLetterSpacing: TextUnit = 0.22.sp,
    brandColor: Color? = null,
    scaleActionIcons: Boolean = true,
    maxTitleLines: Int = 1,
    titleFontSize: TextUnit = 16.5.sp,
) {
    val dark = artDarkTheme()
    val legend = LocalArtLegend.current
    val surface = if (dark) Color(0xFF1C1C1E) else Color.White
    val onSurface = if (dark) Color(0xFFF2F2F7) else Color.Black
    val onSurface2 = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    // The action color is taken from actionColor first, then brandColor, then the theme accent.
    val action = actionColor ?: brandColor ?: appBrandAccent(dark)
    // In dark theme without actionColor, the glyph gets 0.18 more HSL lightness, so an accent at
    // lightness 0.40 is drawn at 0.58.
    val glyphColor = actionColor ?: if (dark) lightenBreadcrumb(action, 0.18f) else action
    val queueTint = Color(0xFF6366F1)
    // The row gets artLegendTrigger with the same legend instance that is handed to each
    // HeaderAction below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .artLegendTrigger(legend)
            .padding(top = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is always present, and its two fill stops are the same surface color, so
        // the gradient draws as a flat fill.
        HeaderAction(
            '\uf3cf',
            17,
            stringResource(R.string.back),
            onSurface,
            listOf(surface, surface),
            Color.Black.copy(alpha = if (dark) 0.3f else 0.08f),
            back,
            legend = legend,
            scaleIconWithText = scaleActionIcons,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives this area all the width left after the fixed-size buttons, so long
        // titles shrink and ellipsize instead of pushing the buttons out.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When search is supplied it replaces the glyph, title and count entirely, and those
            // arguments are ignored.
            if (search != null) {
                search()
            } else {
                if (symbol != null) {
                    ReportGlyph(symbol, glyphColor, 17)
                    Spacer(Modifier.width(7.dp))
                }
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = onSurface,
                    fontSize = titleFontSize,
                    fontWeight = titleWeight,
                    fontFamily = font,
                    letterSpacing = (-0.3).sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxTitleLines,
                )
                if (count != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = count,
                        modifier = if (maxTitleLines == 1) Modifier.weight(1f) else Modifier,
                        color = subtitleColor ?: onSurface2,
                        fontSize = 12.5.sp,
                        fontWeight = subtitleWeight,
                        fontFamily = font,
                        letterSpacing = subtitleLetterSpacing,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        if (queue != null) {
            Spacer(Modifier.width(6.dp))
            // conflict wins over offline, and when both are false the third color is used.
            val badgeColor = when {
                conflict -> Color(0xFFEF4444)
                offline -> Color(0xFFF59E0B)
                else -> Color(0xFF3B82F6)
            }
            // Arguments here are positional: pending and badgeColor feed the badge, and true marks
            // a queue tile, which is 36dp instead of 34dp. scaleIconWithText keeps its default, so
            // this glyph follows font scale whatever scaleActionIcons says.
            HeaderAction(
                '\uf8c7',
                19,
                stringResource(R.string.no_sales_queue),
                queueTint,
                listOf(queueTint.copy(alpha = 0.12f), queueTint.copy(alpha = 0.12f)),
                Color.Transparent,
                queue,
                pending,
                badgeColor,
                true,
                legend,
            )
        }
        if (extraAction != null) {
            Spacer(Modifier.width(6.dp))
            extraAction()
        }
        // When actionColor is set, action equals it, so both fill stops match and the tile is
        // flat. Otherwise the gradient runs from action to action lightened by 0.12.
        if (home != null) {
            Spacer(Modifier.width(8.dp))
            HeaderAction(
                '\uf6ca',
                16,
                stringResource(R.string.go_home),
                Color.White,
                listOf(action, actionColor ?: lightenBreadcrumb(action, 0.12f)),
                action.copy(alpha = if (dark) 0.4f else 0.25f),
                home,
                legend = legend,
                scaleIconWithText = scaleActionIcons,
            )
        }
    }
}

// Raises the HSL lightness by the given amount while keeping the original alpha.
private fun lightenBreadcrumb(color: Color, amount: Float): Color {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(color.toArgb(), hsl)
    // Lightness is capped at 1, so 0.95 plus 0.12 gives 1.0, which is white.
    hsl[2] = (hsl[2] + amount).coerceAtMost(1f)
    // HSLToColor returns an opaque color, so the input alpha is copied back.
    return Color(ColorUtils.HSLToColor(hsl)).copy(alpha = color.alpha)
}

/**
 * Draws one square header button whose click goes through artLegendButton, with an accessibility
 * label and an optional pending badge.
 */
@Composable
fun HeaderAction(
    symbol: Char,
    iconSize: Int,
    label: String,
    tint: Color,
    fill: List<Color>,
    shadow: Color,
    action: () -> Unit,
    pending: Int = 0,
    badge: Color = Color.Transparent,
    isQueue: Boolean = false,
    legend: ArtLegendController? = null,
    scaleIconWithText: Boolean = true,
) {
    val shape = RoundedCornerShape(10.dp)
    // Resolved during composition because the semantics block below is not a composable scope. It
    // is used only when pending is above zero.
    val badgeText = stringResource(R.string.verification_pending_count, pending)
    Box(
        Modifier
            .size(if (isQueue) 36.dp else 34.dp)
            .semantics {
                contentDescription = label
                if (pending > 0) stateDescription = badgeText
            }
            .artLegendButton(legend, action = action),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize lets this layer fill the tile without changing its size. Because
        // dropShadow comes before background in the chain, the shadow sits under the gradient.
        Box(
            Modifier
                .matchParentSize()
                .dropShadow(
                    shape = shape,
                    shadow = Shadow(radius = 8.dp, color = shadow, offset = DpOffset(0.dp, 2.dp)),
                )
                .background(Brush.linearGradient(fill), shape),
        )
        ReportGlyph(symbol, tint, iconSize, scaleWithText = scaleIconWithText)
        if (pending > 0) {
            // Counts above 99 collapse to "99+", so 150 shows as "99+". The 4dp offset makes the
            // badge overhang the top-end corner. Its semantics are cleared because the parent's
            // stateDescription already announces the count.
            Text(
                text = if (pending > 99) "99+" else "$pending",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-4).dp)
                    .sizeIn(minWidth = 16.dp)
                    .background(badge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
                    .clearAndSetSemantics {},
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                textAlign = TextAlign.Center,
                lineHeight = 12.sp,
            )
        }
    }
}

/**
 * Renders one icon character from the reportIcons font as text, sized in sp or in fixed dp.
 */
@Composable
fun ReportGlyph(
    symbol: Char,
    color: Color,
    size: Int,
    modifier: Modifier = Modifier,
    scaleWithText: Boolean = true,
) {
    // Either follow the user's font scale or keep the icon at a fixed dp size.
    val fontSize = if (scaleWithText) size.sp else with(LocalDensity.current) { size.dp.toSp() }
    // The raw icon character is hidden from accessibility, so callers such as HeaderAction supply
    // the spoken label. A line height equal to the font size keeps the glyph's box as tall as the
    // icon.
    Text(
        text = symbol.toString(),
        modifier = modifier.clearAndSetSemantics {},
        color = color,
        fontSize = fontSize,
        fontFamily = reportIcons,
        lineHeight = fontSize,
        letterSpacing = 0.sp,
    )
}
