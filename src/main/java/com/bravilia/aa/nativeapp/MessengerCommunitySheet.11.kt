package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Top-level brushes are built once, not on every recomposition.
 */
private val communityGradient = Brush.linearGradient(
    colors = listOf(communityOrange, Color(0xFFFB923C)),
)

private val communityChannelGradient = Brush.horizontalGradient(
    colors = listOf(Color(0xFF6366F1), Color(0xFF818CF8)),
)

/**
 * label is a string resource id. channel switches the badge gradient, glyph and glyph size
 * together.
 */
@Composable
private fun CommunityHeading(
    label: Int,
    palette: TaskPalette,
    channel: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(if (channel) communityChannelGradient else communityGradient, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The channel glyph is drawn at 16 instead of 18 and stays white on either gradient.
            ReportGlyph(
                if (channel) '\uf728' else '\uf8b5',
                Color.White,
                if (channel) 16 else 18,
            )
        }
        Text(
            text = stringResource(label),
            color = palette.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp,
        )
    }
}

@Composable
private fun CommunityPersonInitial(name: String, fill: Color) {
    // An empty name shows "?" instead of failing. Locale.ROOT keeps the result the same on every
    // device locale. Uppercasing a String, not a Char, can widen it, so "ß" becomes "SS".
    val initial = name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(fill, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            color = Color.White,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.Bold,
        )
    }
}
