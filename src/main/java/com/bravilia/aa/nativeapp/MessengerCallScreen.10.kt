package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Call chrome: muted badge ──────────────
// A small white glyph over a translucent red rounded square; a non-interactive
// status mark whose accessibility description is the given label.

@Composable
private fun CallMutedBadge(label: String, modifier: Modifier) {
    Box(
        modifier = modifier
            .size(28.dp)
            .background(Color(0xFFEF4444).copy(alpha = 0.85f), RoundedCornerShape(8.dp))
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { ReportGlyph('\uf45f', Color.White, 14) }
}

// ── Avatar: gradient halo + photo-or-initial ────────────────────
// A circle filled with the gradient halo, showing the member's photo when one is
// available and the name's upper-cased first letter otherwise.

private val callHalo = Brush.linearGradient(listOf(Color(0xFF4F46E5), Color(0xFF8B5CF6)))

@Composable
private fun CallAvatar(
    name: String,
    member: ChatCallMember?,
    home: SessionScreen.Home?,
    size: Dp,
    model: SessionViewModel,
) {
    // The photo lookup needs both home and member; if either is null, the initial is shown.
    val bitmap = if (home != null && member != null) {
        rememberChatAvatar(home, member.id, member.avatar, model)
    } else null
    // The clip comes before the background, so both the halo and the photo are cut to the circle.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(callHalo),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            // An empty name shows "?" instead. The first character is uppercased as a String, so
            // one character can become more than one (for example "ß" becomes "SS").
            val initial = name.firstOrNull()?.toString()?.uppercase() ?: "?"
            // The font size is 42% of the avatar diameter, so 40.dp gives 16.8.sp. Because it is
            // in sp, the letter grows with the user's font scale while the circle stays fixed.
            Text(
                text = initial,
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
        }
    }
}
