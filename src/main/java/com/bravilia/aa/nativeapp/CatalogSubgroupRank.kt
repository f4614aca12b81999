/*
 * Draws two Compose pieces for catalog subgroups: a card that shows one item's place among count
 * items, and a wrapper that frames highlighted content with a pulsing green glow. The rank card
 * turns a zero-based index into a fraction from 0 (first) to 1 (last). It derives one green-to-red
 * color from that fraction and reuses it for the border, shadow, badge, marker and caption. The
 * highlight wrapper checks the system animator setting when composed and, when motion is allowed,
 * drives every size and alpha from one pulse value between 0 and 1. The two functions share only
 * the color constants and do not call each other.
 */
package com.bravilia.aa.nativeapp

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Rank styling for catalog subgroups:
// - Rank bar: colored track (green #1 -> red last) with a marker.
// - Highlight: pulsing green border and glow.
private val rankGreen = Color(0xFF22C55E)
private val rankGold = Color(0xFFF59E0B)
private val rankOrange = Color(0xFFF97316)
private val rankRed = Color(0xFFEF4444)
private val rankGreenDark = Color(0xFF16A34A)

/**
 * index is zero-based and count is the group size. A group of one item (or count 0) gets fraction
 * 0, so the card draws it as first and 100 percent ahead.
 */
@Composable
internal fun CatalogSubgroupRank(
    name: String,
    index: Int,
    count: Int,
    palette: TaskPalette,
) {
    // Rank fraction across the group, e.g. index 2 of count 5 gives 2 / 4 = 0.5, and the last
    // index always gives 1.
    val rankPct = if (count > 1) index.toFloat() / (count - 1) else 0f
    // Share of the group this item is ahead of, e.g. 0.5 gives 50; the last item gives 0, which
    // picks the "last" caption further down.
    val aheadPct = if (count > 1) ((1f - rankPct) * 100).roundToInt() else 100
    // Three bands blend green to gold, gold to orange, and orange to red. For 0.5 the second band
    // applies with (0.5 - 0.33) / 0.33 ≈ 0.52 of the way to orange. The last band divides by 0.34
    // so 1.0 lands exactly on red, and coerceIn clamps anything past it.
    val truthColor = when {
        rankPct < 0.33f -> lerp(rankGreen, rankGold, rankPct / 0.33f)
        rankPct < 0.66f -> lerp(rankGold, rankOrange, (rankPct - 0.33f) / 0.33f)
        else -> lerp(rankOrange, rankRed, ((rankPct - 0.66f) / 0.34f).coerceIn(0f, 1f))
    }
    val shape = RoundedCornerShape(14.dp)
    val mutedText = if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43)
    val nameColor = Color(if (palette.dark) 0xFFAEAEB2 else 0x993C3C43)
    // The outer padding comes before the shadow to leave it room, and the shadow comes before the
    // background so it draws behind the card. The inner padding comes after the border so it
    // insets the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 8.dp)
            .dropShadow(
                shape,
                Shadow(
                    radius = 12.dp,
                    color = truthColor.copy(alpha = if (palette.dark) 0.15f else 0.08f),
                    offset = DpOffset(0.dp, 3.dp),
                ),
            )
            .background(palette.card, shape)
            .border(1.dp, truthColor.copy(alpha = 0.25f), shape)
            .padding(horizontal = 15.dp, vertical = 11.dp),
    ) {
        Row(
            // Header row height follows the 14sp text height plus a small margin.
            modifier = Modifier.height(with(LocalDensity.current) {
                14.sp.toDp()
            } + 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uF5C6', truthColor, 14)
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the name whatever width the glyph, medal and badge leave, so a long
            // name is cut with an ellipsis instead of pushing the badge out.
            Text(
                text = stringResource(R.string.catalog_subgroup_rank, name.lowercase()),
                modifier = Modifier.weight(1f),
                color = nameColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Medal for the top three ranks.
            listOf("🥇", "🥈", "🥉").getOrNull(index)?.let { medal ->
                Text(
                    text = medal,
                    fontSize = 14.sp,
                    lineHeight = 17.sp,
                    maxLines = 1,
                )
                // The spacer sits inside the let, so the gap appears only when a medal is shown,
                // i.e. for indexes 0 to 2.
                Spacer(Modifier.width(4.dp))
            }
            // Two spans in one pill, e.g. index 2 and count 5 render as a large "#3" followed by a
            // smaller muted " / 5".
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = truthColor, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)) {
                        append("#${index + 1}")
                    }
                    withStyle(SpanStyle(color = mutedText, fontSize = 11.sp, fontWeight = FontWeight.Medium)) {
                        append(" / $count")
                    }
                },
                modifier = Modifier
                    .background(truthColor.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                fontFamily = storefrontFont,
                lineHeight = 14.sp,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(8.dp))
        // maxWidth from the constraints places ticks and marker as fractions of the track width.
        // The children overlap inside this 20dp box, with the 8dp gradient track sitting between y
        // 4dp and 12dp.
        BoxWithConstraints(Modifier.fillMaxWidth().height(20.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .offset(y = 4.dp)
                    .height(8.dp)
                    .background(
                        Brush.horizontalGradient(listOf(rankGreen, Color(0xFF84CC16), rankGold, rankOrange, rankRed)),
                        RoundedCornerShape(4.dp),
                    ),
            )
            // Quarter ticks: each 1dp line is shifted by half its width, and each 16dp label by
            // half of 16dp, so both center on the tick. The labels show count times the tick,
            // rounded, e.g. count 10 gives 3, 5 and 8, since roundToInt rounds 2.5 and 7.5 up.
            listOf(0.25f, 0.5f, 0.75f).forEach { tick ->
                Box(
                    Modifier
                        .offset(x = maxWidth * tick - 0.5.dp, y = 2.dp)
                        .size(width = 1.dp, height = 12.dp)
                        .background((if (palette.dark) Color.White else Color.Black).copy(alpha = 0.15f)),
                )
                Text(
                    text = "${(count * tick).roundToInt()}",
                    modifier = Modifier
                        .offset(x = maxWidth * tick - 8.dp, y = 14.dp)
                        .width(16.dp),
                    fontFamily = storefrontFont,
                    fontSize = 8.sp,
                    lineHeight = 10.sp,
                    color = mutedText,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            val markerShape = RoundedCornerShape(4.dp)
            // The 12dp marker centers on the rank position and is then clamped inside the track.
            // For a 300dp width, 0.5 gives 144dp, and 0 gives -6dp, which clamps to 0.
            // coerceAtLeast keeps the upper bound from dropping below 0 on widths under 12dp,
            // since coerceIn throws when max is less than min.
            Box(
                Modifier
                    .offset(x = (maxWidth * rankPct - 6.dp).coerceIn(0.dp, (maxWidth - 12.dp).coerceAtLeast(0.dp)))
                    .size(width = 12.dp, height = 16.dp)
                    .dropShadow(markerShape, Shadow(radius = 6.dp, color = truthColor.copy(alpha = 0.5f), spread = 1.dp))
                    .background(palette.card, markerShape)
                    .border(2.dp, truthColor, markerShape),
            )
        }
        Spacer(Modifier.height(4.dp))
        // Footer scale: "1" on the left in green, the count on the right in red, and the
        // ahead-or-last caption spread between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("1", fontFamily = storefrontFont, fontSize = 10.sp, lineHeight = 12.sp, color = rankGreen.copy(alpha = 0.7f), fontWeight = FontWeight.Bold)
            Text(
                text = if (aheadPct > 0) stringResource(R.string.catalog_subgroup_rank_ahead, aheadPct) else stringResource(R.string.catalog_subgroup_rank_last),
                fontFamily = storefrontFont,
                fontSize = 11.sp,
                lineHeight = 13.sp,
                color = truthColor.copy(alpha = 0.8f),
                fontWeight = FontWeight.SemiBold,
            )
            Text("$count", fontFamily = storefrontFont, fontSize = 10.sp, lineHeight = 12.sp, color = rankRed.copy(alpha = 0.7f), fontWeight = FontWeight.Bold)
        }
    }
}

// Pulsing green highlight frame around the content when it is highlighted.
@Composable
internal fun CatalogSubgroupHighlight(highlighted: Boolean, content: @Composable () -> Unit) {
    // Without a highlight the content is emitted bare. Since the transition below lives only in
    // the highlighted branch, turning the highlight off and on again restarts the pulse from 0.
    if (!highlighted) {
        content()
        return
    }
    // Frozen while system animations are disabled.
    val motionEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        ValueAnimator.areAnimatorsEnabled()
    // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices are treated as
    // having motion enabled. Pulse runs 0 to 1 over 1800ms and back, a 3.6s cycle. Reading .value
    // here recomposes this function on every frame, and a frozen pulse of 0 gives the resting
    // look.
    val pulse = if (motionEnabled) rememberInfiniteTransition(label = "highlighted catalog item").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "highlight pulse",
    ).value else 0f
    val shape = RoundedCornerShape(18.dp)
    // Glow alpha spans 0.25 to 0.60, so the inner shadow's alpha ranges 0.15 to 0.36 and the outer
    // one's 0.075 to 0.18. Their radii grow from 16dp to 28dp and from 24dp to 42dp.
    val glow = 0.25f + pulse * 0.35f
    // Both shadows come before the clip so it doesn't cut them off. The border comes after the
    // clip, so it is drawn within the clipped area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .dropShadow(
                shape,
                Shadow(
                    radius = 16.dp + pulse * 12.dp,
                    color = rankGreen.copy(alpha = glow * 0.6f),
                    spread = 1.dp + pulse * 2.dp,
                ),
            )
            .dropShadow(
                shape,
                Shadow(
                    radius = (16.dp + pulse * 12.dp) * 1.5f,
                    color = rankGreenDark.copy(alpha = glow * 0.3f),
                    spread = 2.dp + pulse * 3.dp,
                    offset = DpOffset(0.dp, 4.dp),
                ),
            )
            .clip(RoundedCornerShape(17.dp))
            .border(1.5.dp + pulse * 0.5.dp, rankGreen.copy(alpha = 0.5f + pulse * 0.3f), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box stacks later children on top, so the strip and the badge draw over the content.
        // matchParentSize takes the size the content sets without changing it.
        content()
        // Left accent strip.
        Box(Modifier.matchParentSize().drawBehind {
            // Only a 4dp wide full-height band at the left edge is filled, and the rounded clip
            // above trims its corners.
            drawRect(
                brush = Brush.verticalGradient(listOf(rankGreen.copy(alpha = 0.9f), rankGreenDark.copy(alpha = 0.9f))),
                size = Size(4.dp.toPx(), size.height),
            )
        })
        // "Marked" badge pinned to the top-end corner.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 6.dp)
                .dropShadow(
                    RoundedCornerShape(8.dp),
                    Shadow(radius = 6.dp, color = rankGreen.copy(alpha = 0.3f), offset = DpOffset(0.dp, 2.dp)),
                )
                .background(
                    Brush.horizontalGradient(listOf(rankGreen, rankGreenDark)),
                    RoundedCornerShape(8.dp),
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uF518', Color.White, 11)
            Text(
                stringResource(R.string.catalog_subgroup_marked),
                fontFamily = storefrontFont,
                letterSpacing = 0.2.sp,
                fontSize = 11.sp,
                lineHeight = 13.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
