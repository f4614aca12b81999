package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CatalogInternetLookup(
    text: String,
    palette: TaskPalette, close: () -> Unit,
    label: String
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(20.dp)
    val rowShape = RoundedCornerShape(14.dp)
    // One tint is shared by both rows. The cancel row uses it at 60% alpha so it reads lighter
    // than the search row.
    val webTint = if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    ModalBottomSheet(
        onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        scrimColor = Color(0x33000000),
        dragHandle = null,
        // 內容不套用任何 window insets。
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // The shadow comes before the clip because clipping first would cut away the shadow drawn
        // outside the card. Both use the same shape, so the shadow follows the rounded corners.
        // The outer padding, including 24dp at the bottom, leaves room for the 10dp downward
        // offset.
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
            // shadow 掛在 clip 之前（dropShadow-before-clip）。
            .dropShadow(shape, Shadow(30.dp, Color.Black.copy(alpha = if (palette.dark) 0.5f else 0.15f), offset = DpOffset(0.dp, 10.dp)))
            .clip(shape).background(palette.card),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(10.dp))
            Box(Modifier.size(40.dp, 4.dp).clip(CircleShape)
                .background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)))
            // The header clips long text to two lines, but the full text is still what gets
            // searched.
            Text(text, Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 12.dp),
                color = palette.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                fontFamily = storefrontFont, letterSpacing = (-0.2).sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // 前綴 capsule 為固定的漸層色，不隨主題變色。
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(rowShape).background(webTint)
                .clickable(role = Role.Button, onClick = { close(); openCatalogWebSearch(context, text) })
                .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF3B82F6), Color(0xFF1D4ED8)))),
                    contentAlignment = Alignment.Center) {
                    // The icon sits on a fixed blue gradient, so it stays white in both themes.
                    ReportGlyph('\uf68d', Color.White, 18)
                }
                Text(label, Modifier.weight(1f), color = palette.ink,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, letterSpacing = 0.sp)
                ReportGlyph('\uf3d3', if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43), 16)
            }
            Box(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp)
                .height(48.dp).clip(rowShape).background(webTint.copy(alpha = 0.6f))
                .clickable(role = Role.Button, onClick = close), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.cancel), color = if (palette.dark) Color(0xFFFF453A) else Color(0xFFFF3B30),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, letterSpacing = 0.sp)
            }
        }
    }
}
