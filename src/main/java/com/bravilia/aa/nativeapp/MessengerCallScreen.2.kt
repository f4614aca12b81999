package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a tappable call-history row.
@Composable
fun MessengerCallHistoryCard(link: ChatCallHistoryLink, enabled: Boolean, open: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The row does not fill the width, so it hugs its content. The Box centres it inside the 28dp
    // side margins.
    Box(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
        // Clip comes before background and clickable so the gradient and the press ripple both
        // follow the rounded corners. Padding comes last, so it sits inside the tappable area.
        Row(
            Modifier
                .clip(shape)
                .background(Brush.horizontalGradient(listOf(Color(0xFF6366F1), Color(0xFF818CF8))))
                .clickable(enabled = enabled, role = Role.Button, onClick = open)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph('\uf4cd', Color.White, 16)
            // With fill = false the title takes only the width it needs, yet shrinks and wraps
            // when long. That leaves room for the join label. A null title falls back to the
            // generic call title.
            Text(
                stringResource(R.string.messenger_call_history_topic, link.title ?: stringResource(R.string.messenger_call_title)),
                modifier = Modifier.weight(1f, fill = false),
                color = Color.White,
                fontFamily = storefrontFont,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
            // This label has no weight, so it is measured first and always keeps its full width.
            Text(
                stringResource(R.string.messenger_call_join_history),
                color = Color.White.copy(alpha = 0.7f),
                fontFamily = storefrontFont,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
        }
    }
}
