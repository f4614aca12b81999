package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one home tile card. When enabled is false, both the card tap and the settings tap are
 * disabled.
 */
@Composable
private fun HomeMenuTile(tile: HomeTile, dark: Boolean, enabled: Boolean, modifier: Modifier) {
    val cardShape = RoundedCornerShape(22.dp)
    val tileBorder = if (dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)
    val tileSurface = if (dark) Color(0xFF2C2C2E) else Color.White
    val title = if (dark) Color(0xFFF2F2F7) else Color.Black
    val shadow = if (dark) Color.Black.copy(alpha = 0.28f) else Color.Black.copy(alpha = 0.06f)
    Box(modifier) {
        // The drop shadow comes before the clip so the shadow is not cut off. The click comes
        // after the clip so its ripple stays inside the rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 116.dp)
                .dropShadow(
                    cardShape,
                    Shadow(
                        radius = 18.dp,
                        color = shadow,
                        offset = DpOffset(0.dp, 8.dp),
                    ),
                )
                .clip(cardShape)
                .background(tileSurface, cardShape)
                .border(0.6.dp, tileBorder, cardShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = tile.open),
        ) {
            // This watermark is pushed 16 by 20 dp past the bottom end corner, so the card's clip
            // shows only part of it.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 16.dp, y = 20.dp)
                    .size(96.dp),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(
                    tile.glyph,
                    tile.start.copy(alpha = if (dark) 0.13f else 0.07f),
                    96,
                )
            }
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                val iconShape = RoundedCornerShape(13.dp)
                Box(
                    Modifier
                        .size(44.dp)
                        .dropShadow(
                            iconShape,
                            Shadow(
                                radius = 12.dp,
                                color = tile.start.copy(alpha = if (dark) 0.3f else 0.35f),
                                offset = DpOffset(0.dp, 5.dp),
                            ),
                        )
                        .background(Brush.linearGradient(listOf(tile.start, tile.end)), iconShape),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(
                        tile.glyph,
                        Color.White,
                        22,
                    )
                }
                // The text shrinks from 22 sp down to 13 sp in 0.5 sp steps to fit on one line. It
                // is ellipsized only if it still does not fit at 13 sp.
                Text(
                    stringResource(tile.title),
                    color = title,
                    fontFamily = storefrontFont,
                    autoSize = TextAutoSize.StepBased(13.sp, 22.sp, 0.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 22.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.W600,
                    letterSpacing = 0.sp,
                )
            }
            tile.settings?.let { settings ->
                val settingsLabel = stringResource(R.string.culinary_admin_home_action)
                // This 44 dp box is drawn after the card content, so it sits on top and takes taps
                // in its area instead of the card. The label gives the glyph-only button a spoken
                // name.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 10.dp)
                        .size(44.dp)
                        .semantics { contentDescription = settingsLabel }
                        .clickable(enabled = enabled, role = Role.Button, onClick = settings),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(
                        '\uF43C',
                        culinaryAdminColors().accent,
                        23,
                    )
                }
            }
            tile.kitchen?.let { kitchen ->
                KitchenHomeTimes(kitchen, dark, Modifier.align(Alignment.TopEnd).padding(end = 16.dp, top = 16.dp))
            }
            // Online and total counts are right-aligned in the top end corner.
            tile.userCounts?.let { (online, total) ->
                Column(
                    Modifier.align(Alignment.TopEnd).padding(top = 15.dp, end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    HomeUserCount(
                        label = stringResource(R.string.managed_users_online),
                        count = online,
                        color = Color(if (dark) 0xFF4ADE80 else 0xFF15803D),
                    )
                    HomeUserCount(label = stringResource(R.string.managed_users_total), count = total, color = title)
                }
            }
        }
        // If kitchen is null, the count is 0 and no bell is shown.
        val pendingCount = tile.kitchen?.pending ?: 0
        if (pendingCount > 0) {
            // The bell is a child of the outer box, outside the clipped card, so its offset lets
            // it overhang the corner without being cut off.
            KitchenHomeBell(pendingCount, Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-5).dp))
        }
    }
}
