package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CulinaryQueueBanner(message: String, dark: Boolean, accent: Color, refreshing: Boolean, refresh: () -> Unit) {
    val orange = Color(0xFFEC762F)
    // stringResource is composable and cannot be called inside the semantics lambda, so the label
    // is read here first.
    val refreshLabel = stringResource(R.string.refresh_warehouse)
    // The padding before the background is outer margin; the padding after it is inset inside the
    // tinted area.
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
            .background(orange.copy(alpha = 0.09f), RoundedCornerShape(17.dp)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uF8C6', orange, 21)
        // Weight makes the message take the leftover width and wrap, keeping the refresh button at
        // the end.
        Text(
            message,
            Modifier.weight(1f),
            style = TextStyle(
                color = if (dark) Color(0xFFE0E2E8) else Color(0xFF191C20),
                fontSize = 14.sp,
                letterSpacing = 0.25.sp,
                lineHeight = 20.sp,
                lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
            ),
        )
        // Tapping is blocked while a refresh runs, so repeat taps cannot start another one. The
        // glyph has no label of its own, so the description on this box is what screen readers
        // announce.
        Box(Modifier.size(44.dp).semantics { contentDescription = refreshLabel }.clickable(enabled = !refreshing, role = Role.Button, onClick = refresh), contentAlignment = Alignment.Center) {
            ReportGlyph('\uF49A', accent, 21)
        }
    }
}
