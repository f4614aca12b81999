package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val dynamicsViolet = Color(0xFF7C5CFC)

private val dynamicsMint = Color(0xFF19B68B)

private val dynamicsAmber = Color(0xFFD87942)

/**
 * Keeps only the first five characters of the display date. A shorter result passes through
 * unchanged.
 */
internal fun dynamicsDate(iso: String): String = archiveDisplayDate(iso).take(5)

// Плитка, открывающая экран динамики продаж.
@Composable
fun SalesDynamicsTile(open: () -> Unit) {
    val dk = artDarkTheme(); val p = DynamicsPalette(dk)
    // The first color also tints the watermark glyph, so it matches the icon gradient.
    val pc = listOf(Color(0xFF6851D7), Color(0xFF279DB0))
    val border = if (dk) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)
    val sub = Color(0xFF34C759)
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters here. The shadow comes before the clip so it is not cut off. The clip
    // comes before the background and the click so both fill, and stay inside, the rounded shape.
    Box(
        Modifier.fillMaxWidth().shadow(6.dp, shape)
            .clip(shape).background(p.surface).border(0.6.dp, border, shape)
            .clickable(role = Role.Button, onClick = open)
    ) {
        // Drawn first, so it sits under the row. The offset pushes it past the bottom-end corner,
        // and the tile's clip trims the overflow. Alpha is higher in dark theme so it stays
        // visible.
        ReportGlyph(
            '\uf8e0',
            pc[0].copy(alpha = if (dk) 0.13f else 0.07f), 96,
            Modifier.align(Alignment.BottomEnd).offset(16.dp, 20.dp)
        )
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(48.dp).shadow(5.dp, RoundedCornerShape(14.dp))
                    .clip(RoundedCornerShape(14.dp)).background(Brush.linearGradient(pc)),
                contentAlignment = Alignment.Center
            ) { ReportGlyph('\uf8e0', Color.White, 23) }
            // weight(1f) gives the text the leftover width, so long titles ellipsize instead of
            // pushing the trailing box off the tile.
            Column(
                Modifier.weight(1f).padding(start = 16.dp, end = 8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Динамика продаж", color = p.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont,
                    letterSpacing = (-0.2).sp, lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "От проверки товара — к результату", color = p.muted, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, fontFamily = storefrontFont, lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(9.dp))
                // The clip comes before the background so the tint is rounded. The padding comes
                // after it so the tint covers the padded area.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(sub.copy(alpha = if (dk) 0.16f else 0.1f))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ReportGlyph('\uf3ff', sub, 12)
                    Text("До → после", color = sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                         fontFamily = storefrontFont, lineHeight = 16.sp)
                }
            }
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(9.dp))
                    .background(p.surface).border(1.dp, border, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center
            ) { ReportGlyph('\uf3d3', p.muted, 13) }
        }
    }
}
